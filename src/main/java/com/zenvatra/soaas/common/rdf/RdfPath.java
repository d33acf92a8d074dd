/*
 * Models a chain of triples as a doubly linked list of nodes, each holding subject, predicate and
 * object ids from one entity pool, where a node's object normally equals the next node's subject.
 * Methods that extend or trim a path first copy the chain and link only the copies, so the
 * receiver's links stay unchanged; some return the new tail or appended node rather than the head.
 * Head, tail, depth and the reduce family reach the whole chain from any node. Validation and
 * wildcard matching treat 0L as unbound, and ids are resolved back to strings and objects through
 * the pool.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.eclipse.collections.api.block.function.primitive.ObjectIntToIntFunction;
import org.eclipse.collections.api.block.function.primitive.ObjectLongToLongFunction;

public class RdfPath {

        /**
         * Links are the only mutable state; they are set only through appendInternal and
         * appendNotValidate.
         */
        private RdfPath previous;
        private RdfPath next;
        private final long subject;
        private final long predicate;
        private final long object;
        private final EntityPool pool;

        RdfPath(long subject, long predicate, long object, EntityPool pool) {
            this.subject = subject;
            this.predicate = predicate;
            this.object = object;
            this.pool = pool;
        }


        public static RdfPath of(LongTriple node) {
            LongTriple triple = validate(node);
            return new RdfPath(triple.getSubject(), triple.getPredicate(), triple.getObject(), triple.getPool());
        }

        /**
         * Same as of but without the explicit null check and its message.
         */
        public static RdfPath ofUnsafe( LongTriple node) {
            return new RdfPath(node.getSubject(), node.getPredicate(), node.getObject(), node.getPool());
        }

        /**
         * Nodes from a different pool are re-expressed in this path's pool through toLocalPath so
         * ids stay comparable. Returns the appended node of a new copy, not its head.
         */
        public RdfPath add(LongTriple node) {
            RdfPath longRdfPath;
            if(node.getPool() == pool) {
                longRdfPath = of(node);
            } else {
                // The path and node have different entity pools. Need to convert node local ids to
                // path entity pool ids in order to preserve the path entity pool
                RdfPath path = node.getPool().toPath(node.getSubject(), node.getPredicate(), node.getObject());
                longRdfPath = pool.toLocalPath(path);
            }
            return copy().tail().appendInternal(longRdfPath);
        }

        public RdfPath add(String predicate, Object value) {
            RdfPath tail = tail();
            // A tail holding only a subject (predicate and object 0L) is not extended: a new path
            // is built from its subject, predicate and value, and the nodes before that tail are
            // not part of it.
            if(tail.getPredicate() == 0L && tail.getObject() == 0L) {
                return pool.toPath(tail.getSubjectValue(), predicate, value);
            }
            return addNotSafe(predicate, value);
        }

        public RdfPath add(long predicate, long value) {
            RdfPath tail = tail();
            if(tail.getPredicate() == 0L && tail.getObject() == 0L) {
                return new RdfPath(tail.getSubject(), predicate, value, pool);
            }
            return addNotSafe(predicate, value);
        }

        /**
         * Both overloads copy the whole chain, start a node whose subject is the copy's tail
         * object and return that new tail; the link holds by construction, so validation is
         * skipped.
         */
        RdfPath addNotSafe(String pred, Object val) {
            RdfPath copy = copyFrom(head());
            return copy.appendNotValidate(new RdfPath(copy.object, pool.resolve(pred), pool.resolve(val), pool));
        }

        RdfPath addNotSafe(long pred, long val) {
            RdfPath copy = copyFrom(head());
            return copy.appendNotValidate(new RdfPath(copy.object, pred, val, pool));
        }

        /**
         * Copies both whole chains, whatever nodes are passed, and joins the receiver's tail to
         * the appended head with validation. The value returned is the first node of the appended
         * part.
         */
        public RdfPath append(RdfPath pathToAppend) {
            RdfPath copyToAppend = Objects.requireNonNull(pathToAppend, "Cannot append null path!").copy();
            RdfPath currentCopy = copy();
            RdfPath newTail = currentCopy.tail().appendInternal(copyToAppend);
            return Objects.requireNonNull(newTail, "Build new null path tail!");
        }

        public <E> E reduce(BiFunction<RdfPath, E, E> reducer) {
            return reduce(null, reducer, triple -> true);
        }

        public <E> E reduce(E initialValue, BiFunction<RdfPath, E, E> reducer) {
            return reduce(initialValue, reducer, triple -> true);
        }

        /**
         * The reducer sees a node before the condition is checked, so a node failing the condition
         * is still folded in and ends the walk. The walk starts at the head whichever node is
         * called.
         */
        public <E> E reduce(E initialValue, BiFunction<RdfPath, E, E> reducer, Predicate<RdfPath> condition) {
            RdfPath current = head();
            E result = initialValue;
            do {
                result = reducer.apply(current, result);
                if(!condition.test(current)) {
                    break;
                }
                current = current.next;
            } while(current != null);
            return result;
        }

        public long reduceLong(long initialValue, ObjectLongToLongFunction<RdfPath> reducer, Predicate<RdfPath> condition) {
            RdfPath current = head();
            long result = initialValue;
            do {
                result = reducer.valueOf(current, result);
                if(!condition.test(current)) {
                    break;
                }
                current = current.next;
            } while(current != null);
            return result;
        }

        public int reduceInt(int initialValue, ObjectIntToIntFunction<RdfPath> reducer, Predicate<RdfPath> condition) {
            RdfPath current = head();
            int result = initialValue;
            do {
                result = reducer.valueOf(current, result);
                if(!condition.test(current)) {
                    break;
                }
                current = current.next;
            } while(current != null);
            return result;
        }

        public RdfPath head() {
            if(previous != null) {
                return previous.head();
            } else {
                return this;
            }
        }

        public RdfPath tail() {
            if(next == null) {
                return this;
            } else {
                return next.tail();
            }
        }

        /**
         * Copies from this node to the end, so nodes before it are dropped; the result is the copy
         * of this node. For A→B→C, calling it on B gives B→C.
         */
        public RdfPath trimHead() {
            return copyFrom(this).head();
        }

        /**
         * Keeps the head through this node, drops what follows and returns the new head: on B of
         * A→B→C it copies B, then walks back, links a copy of A before it and re-finds the head,
         * giving A→B.
         */
        public RdfPath trimTail() {
            if(!hasNext()) {
                return copy();
            }

            RdfPath current = this;
            RdfPath newHead = current.copyNode();

            while(current.hasPrevious()) {
                current = current.previous;
                newHead = current.copyNode().appendInternal(newHead).head();
            }

            return newHead;
        }

        public RdfPath copy() {
            return copyFrom(head()).head();
        }

        public boolean hasNext() {
            return next != null;
        }

        // Copies the path from the given node to the end and returns the new tail
        private RdfPath copyFrom(RdfPath start) {
            RdfPath current = start;
            RdfPath newTail = current.copyNode();
            while(current.hasNext()) {
                current = current.next;
                // The object-subject check is skipped, since these links already existed in the
                // source chain.
                newTail = newTail.appendNotValidate(current.copyNode());
            }
            return newTail;
        }

        public RdfPath next() {
            return next;
        }

        public boolean hasPrevious() {
            return previous != null;
        }

        public RdfPath previous() {
            return previous;
        }

        private RdfPath appendInternal(RdfPath toAdd) {
            if (toAdd != null) {
                // The nodes are linked only after the check passes, so a rejected node leaves both
                // chains untouched.
                validate(this.object, toAdd.subject);
                toAdd.previous = this;
                this.next = toAdd;
            }
            return toAdd;
        }

        private RdfPath appendNotValidate(RdfPath toAdd) {
            if (toAdd != null) {
                toAdd.previous = this;
                this.next = toAdd;
            }
            return toAdd;
        }

        private RdfPath copyNode() {
            return new RdfPath(this.subject, this.predicate, this.object, this.pool);
        }

        private static <V> V validate(V node) {
            return Objects.requireNonNull(node, "Path node cannot be null");
        }

        /**
         * Throws only when both ids are non-zero and differ, resolving both through the pool for
         * the message; 0L on either side always passes.
         */
        private void validate(long last, long newNode) {
            if(last != 0L && newNode != 0L && last != newNode) {
                throw new IllegalArgumentException(String.format("The last path value %s does not match the next subject %s", pool.get(last), pool.get(newNode)));
            }
        }

        public Triple getNode() {
            return new TripleImpl(getSubjectValue(), getPredicateValue(), getObjectValue());
        }

        public LongTriple getLongNode() {
            return new LongTriple(subject, predicate, object, pool);
        }

        public long getSubject() {
            return this.subject;
        }

        public long getPredicate() {
            return this.predicate;
        }

        public long getObject() {
            return this.object;
        }

        public String getSubjectValue() {
            return this.pool.getString(this.subject);
        }

        public String getPredicateValue() {
            return this.pool.getString(this.predicate);
        }

        public Object getObjectValue() {
            return this.pool.get(this.object);
        }

        public EntityPool getPool() {
            return pool;
        }

        /**
         * Counts all nodes of the chain, whichever node it is called on: on B of A→B→C, 1 + 1 + 1
         * = 3.
         */
        public int depth() {
            return previousCount() + 1 + nextCount();
        }

        public int nextCount() {
            return next != null ? next.nextCount() + 1 : 0;
        }

        public int previousCount() {
            return previous != null ? previous.previousCount() + 1 : 0;
        }

        /**
         * Renders from the head through this node only; the first node prints as a whole triple
         * and each later one as <predicate> <object> after a slash, so nodes after the receiver
         * are not shown.
         */
        @Override
        public String toString() {
            return reduce(null, (node, prev) ->
                            (prev != null ? prev + "/" : "")
                                    + (  prev != null
                                    ? "<" + node.getPredicateValue() + "> <" + node.getObjectValue() + ">"
                                    : node.getNode().toString()
                            ),
                            triple -> triple != this
                    );
        }

        /**
         * Same layout with raw ids, e.g. 1 2 3/4 5 for a head (1, 2, 3) followed by (3, 4, 5).
         */
        public String asString() {
            return reduce(null, (node, prev) ->
                            (prev != null ? prev + "/" : "")
                                    + (  prev != null
                                    ? node.getPredicate() + " " + node.getObject()
                                    : node.getSubject() + " " + node.getPredicate() + " " + node.getObject()
                            ),
                    triple -> triple != this
            );
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof RdfPath)) {
                return false;
            }
            RdfPath other = (RdfPath) obj;
            // Ids from different pools are not comparable, so string forms are compared; each
            // covers only its head through the receiver.
            if(pool != other.getPool()) {
                // Always the case if path is issued from entity pool owner.
                // Falling back to string representation equivalence.
                return Objects.equals(this.toString(), other.toString());
            }
            // For one pool, the whole chains are compared id by id from both heads; the depth
            // check first keeps the loop from running off the shorter chain.
            if(this.depth() != other.depth()) {
                return false;
            }

            RdfPath current = this.head();
            RdfPath otherCurrent = other.head();
            while(current != null) {
                if(current.subject != otherCurrent.subject
                        || current.predicate != otherCurrent.predicate
                        || current.object != otherCurrent.object) {
                    return false;
                }
                current = current.next;
                otherCurrent = otherCurrent.next;
            }
            return true;
        }


        @Override
        public int hashCode() {

            // The condition always holds, so every node of the chain is folded in.
            return reduceInt(0, (node, hash) -> {
                // Each node folds its three values, which unlike ids agree across pools, with the
                // 31 multiplier, then mixes in the hash of the preceding nodes.
                int result = Objects.hashCode(node.getSubjectValue());
                result = 31 * result + Objects.hashCode(node.getPredicateValue());
                result = 31 * result + String.valueOf(node.getObjectValue()).hashCode();
                result = 31 * result + hash;
                return result;
            }, (node) -> true);
        }

        /**
         * Tests this node alone against a pattern where 0L matches anything: (0, 7, 0) matches
         * every node whose predicate is 7.
         */
        public boolean matchWildcard(long subject, long predicate, long value) {
            return matches(getSubject(), subject) && matches(getPredicate(), predicate) && matches(getObject(), value);
        }

        private static boolean matches(long value, long template) {
            if(template == 0L || template == value) {
                return true;
            }
            return false;
        }

        /**
         * True if any node in the chain has an unbound subject or object; the walk stops at the
         * first such node. A zero predicate alone does not count.
         */
        public boolean isWildCardPath() {
            RdfPath current = this.head();
            boolean result;
            do {
                result = current.isWildCardNode();
                current = current.next;
            } while(current != null && !result);

            return result;
        }

        public boolean isWildCardNode() {
            return subject == 0L || object == 0L;
        }
}
