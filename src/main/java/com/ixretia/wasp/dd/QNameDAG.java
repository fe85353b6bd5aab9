package com.ixretia.wasp.dd;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.OrderedPart;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Auxiliary class used for composing ordered list of objects from their preceding-parts
 * and following-parts (QName) description. Method insertOrderInfo is called to insert
 * new object. Method getSortedObjects should be called in the end and it returns 
 * sorted objects (as specified by attributes).
 */
class QNameDAG {

    /**
     * Thrown from GraphNode.compareTo when a node that was only ever referenced by name (never
     * inserted) reaches the sort; getSortedObjects turns it into a PublishException naming that
     * QName.
     */
    static class GraphNodeException extends RuntimeException {
        QName qName;

        private final QNameDAG owner;

        public QName getqName() {
            return qName;
        }

        public GraphNodeException(QNameDAG owner, QName qName) {
            this.owner = owner;
            this.qName = qName;
        }
    }


    private HashMap qNames = new HashMap();
    private HashMap objects = new HashMap();
    private HashSet zeroInDegreeNodes = new HashSet();

    private List firstNodes = new LinkedList();
    private List lastNodes = new LinkedList();

    public static final boolean ELEMENT_OF_GROUP = false;
    public static final boolean GROUP = true;
    public static final int NO_PREFERRED_ORDER = Integer.MIN_VALUE;

    private GraphNode groupNode;
    private int preferredOrder = 0;


    /**
     * Insert new object into QNameDAG. New object is case of DeploymentPart and qName parameter
     * is then value of its "name" attribute. Otherwise it is just some object (serialization)
     * and then qName should be null.
     *
     * @param orderedPart contains following-parts and preceding-parts attributes.
     * @param qName QName of item that is insered into DAG (null if QName is unknown).
     * @param group true if this is group
     */
    public void insertOrderInfo(OrderedPart orderedPart, QName qName, boolean group) {
        // Every inserted object takes the next insertion index as its preferred order, so objects
        // without explicit constraints come out in insertion order.
        GraphNode node = getNode(qName, orderedPart, preferredOrder++);

        // Members inserted after a group node, until the next group, are attached to that group.
        if (group) {
                                 // add order node for group
            groupNode = node; // group node
            node.setGroup();
        } else {
            if (groupNode != null) { // add node to group
                groupNode.addGroupMember(node);
            }
        }


        // ALL_PARTS on following-parts makes this node precede everything; its other constraints
        // are ignored because of the early return.
        if (orderedPart.getFollowingParts() == OrderedPart.ALL_PARTS) { // me is first
            firstNodes.add(node);
            return;
        }
        // Checked only when following-parts is not ALL_PARTS, so a part with both set is treated
        // as first.
        if (orderedPart.getPrecedingParts() == OrderedPart.ALL_PARTS) { // me is last
            lastNodes.add(node);
            return;
        }

        QName[] followingParts = orderedPart.getFollowingParts();
        if (followingParts != null) {
            for (int i=0; i< followingParts.length ; i++) {
                // A name not yet inserted gets a placeholder node with NO_PREFERRED_ORDER; if it
                // is never inserted, sorting reports it as not found.
                GraphNode following = getNode(followingParts[i]);
                node.addLink(following, group);
            }
        }

        QName[] precedingParts = orderedPart.getPrecedingParts();
        if (precedingParts != null) {
            for (int i=0; i< precedingParts.length ; i++) {
                GraphNode preceding = getNode(precedingParts[i]);
                preceding.addLink(node);
            }
        }
    }

    /**
     * Insert new object into QNameDAG that has no order info specified.
     *
     * @param orderedPart contains following-parts and preceding-parts attributes.
     */
    public void insertOrderInfo(OrderedPart orderedPart) {
        // No QName, so the node is never in qNames; it only joins the sort through
        // zeroInDegreeNodes.
        getNode(null, orderedPart, preferredOrder++);
    }


    /**
     * Try to find node in qNames and objects HashMaps and return it. If that fail
     * create new one and insert it there.
     *
     * @param qName containes name attribute of object that is stored in this node
     * @param object stored object
     * @param preferredOrder
     * @return new or existing GraphNode
     */
    private GraphNode getNode(QName qName, Object object, int preferredOrder) {
        if (qNames.containsKey(qName)) {
            GraphNode node = (GraphNode) qNames.get(qName);
            // Adopts the placeholder created by an earlier forward reference and gives it the real
            // object and insertion order.
            node.object = object; // INFO: it can only happen when getNode(null) created
                           // missing node (can't guess its object). This happens when
                           // references to invalid names are encountered.
            if (node.preferredOrder == NO_PREFERRED_ORDER) node.preferredOrder = preferredOrder;
            objects.put(object, node);
            return node;
        }
        GraphNode newNode = new GraphNode(qName, object, preferredOrder);
        objects.put(object, newNode);
        if (qName != null) qNames.put(qName, newNode);
        return newNode;

    }

    /**
     * Try to find node in qNames HashMaps and return it. If that fail
     * create new empty node (qName == null).
     *
     * @param qName containes name attribute of object that is stored in this node
     * @return new or existing GraphNode
     */
    private GraphNode getNode(QName qName) {
        // Placeholder nodes are registered in qNames (even under null) so later references and
        // insertions reuse the same node.
        if (qNames.containsKey(qName)) return (GraphNode) qNames.get(qName);
        GraphNode newNode = new GraphNode(qName, null, NO_PREFERRED_ORDER);
        qNames.put(qName, newNode);
        return newNode;

    }

    /**
     * Return topologically ordered odered objects
     */
    public List getSortedObjects() throws PublishException {
        List outList = null;
        try {
            // firstNodes
            Collection allNodesCol = qNames.values();
            Iterator it = firstNodes.iterator();
            while (it.hasNext()) {
                GraphNode firstNode = (GraphNode) it.next();
                // Starting from all named nodes, remove everything reachable backwards from the
                // first node; what remains gets an edge from it, so it precedes them.
                Set noPredecessors = new HashSet(allNodesCol);

                List queue = new LinkedList();
                queue.add(firstNode);

                while (!queue.isEmpty()) {
                    GraphNode node = (GraphNode) queue.remove(0);
                    noPredecessors.remove(node);
                    Iterator nit = node.prev.iterator();
                    while (nit.hasNext()) {
                        GraphNode prevNode = (GraphNode) nit.next();
                        if (noPredecessors.contains(prevNode)) queue.add(prevNode);
                    }
                }

                Iterator iit = noPredecessors.iterator();
                while (iit.hasNext()) {
                    GraphNode noPred = (GraphNode) iit.next();
                    // Adding edges changes in-degrees and zeroInDegreeNodes, which the sort below
                    // reads, so these loops must run first.
                    firstNode.addLink(noPred); // if cyclic it is catched later
                }
            }


            //lastNodes
            it = lastNodes.iterator();
            while (it.hasNext()) {
                GraphNode lastNode = (GraphNode) it.next();

                // Mirror of the first-node pass: nodes not reachable forward from the last node
                // get an edge into it.
                Set noSuccessors = new HashSet(allNodesCol);
                List queue = new LinkedList();
                queue.add(lastNode);

                while (!queue.isEmpty()) {
                    GraphNode node = (GraphNode) queue.remove(0);
                    noSuccessors.remove(node);
                    Iterator nit = node.next.iterator();
                    while (nit.hasNext()) {
                        GraphNode nextNode = (GraphNode) nit.next();
                        if (noSuccessors.contains(nextNode)) queue.add(nextNode);
                    }
                }

                Iterator iit = noSuccessors.iterator();
                while (iit.hasNext()) {
                    GraphNode noSucc = (GraphNode) iit.next();
                    noSucc.addLink(lastNode); // if cyclic it is catched later
                }

            }

            // ascending sort of objects
            outList = new LinkedList();

            // helper
            TreeSet nodes = new TreeSet(); // to find inexplicitly ordered object
            Iterator it2 = zeroInDegreeNodes.iterator();
            while (it2.hasNext()) nodes.add(it2.next());

            while (!nodes.isEmpty()) {
                GraphNode node = (GraphNode) nodes.first();
                nodes.remove(node);
                // Group nodes and their computed end nodes are structural and never output;
                // placeholders have a null object.
                if (!node.groupNode && node.object != null) // can be null
                    outList.add(node.object);
                // Emptying qNames tracks which named nodes were processed; whatever is left
                // afterwards lies on a cycle.
                qNames.remove(node.key);
                Iterator it3 = node.next.iterator();
                while (it3.hasNext()) {
                    GraphNode successor = (GraphNode) it3.next();
                    successor.inDegree--;
                    if (successor.inDegree == 0) nodes.add(successor);
                }

            }
            // All named nodes emitted means no cycle. Unnamed nodes are not checked here.
            if (!qNames.keySet().iterator().hasNext()) return outList;

            //(****) if we get here then there is cycle

            StringBuffer sb = new StringBuffer();
            sb.append("Cyclic dependency fromed by preceding-parts or following-parts attributes! Parts in cycle:");
            // Lists every unprocessed name; this includes nodes downstream of the cycle, not only
            // its members.
            Iterator cit = qNames.keySet().iterator();
            while (cit.hasNext()) {
                sb.append(' ').append(cit.next().toString());
            }
            throw new PublishException(sb.toString());


        } catch (GraphNodeException e) {
            throw new PublishException("QName " +e.getqName()+ " specified in preceding-parts or following-parts" +
                            " not found.");
        }
    }


    /**
     * Ordering is by preferredOrder alone; two nodes with equal order compare as equal and the
     * TreeSet keeps only one.
     */
    class GraphNode implements Comparable{
        public int inDegree; // number of ingoing edges
        public HashSet next; // outgoing edges
        public HashSet prev; // inecesory for sorting parts without explicite order
        public boolean groupNode; // is it computed group node
        public GraphNode groupEnd; // last node in group (if groupNode)

        public QName key;
        public Object object;

        public int preferredOrder;


        public GraphNode(QName key, Object object, int preferredOrder) {
            inDegree = 0;
            next = new HashSet();
            prev = new HashSet();
            groupNode = false;
            groupEnd = null;

            this.key = key;
            this.object = object;
            this.preferredOrder = preferredOrder;

            // Each new node starts with in-degree 0; addLink removes it from the set once it gets
            // an incoming edge.
            zeroInDegreeNodes.add(this); // there is still possibility that it will not be last
                                         // node, but because graph is acycilc then olnly last node will
                                         // be left out.
        }

        /**
         * Add link from 'me' to 'child' if it donn't already exists. Change inDegree and zeroInDegreeNodes.
         */
        public void addLink(GraphNode child) {
            // Duplicate edges are ignored so inDegree counts distinct predecessors only.
            if (!next.contains(child)) {

                if (child.inDegree == 0) zeroInDegreeNodes.remove(child);
                child.inDegree++;
                next.add(child);
                child.prev.add(this);
            }

        }

        /**
         * apply addLink(child) on groupEnd if group or on me and wait for (***) to apply on me if
         * needed.
         */
        private void addLink(GraphNode child, boolean applyDifferently) {
            // For a group node with an end node, the link is made from the end node, so the
            // successor follows the whole group.
            if (applyDifferently && groupEnd != null) {
                groupEnd.addLink(child, ELEMENT_OF_GROUP);
            } else {
                addLink(child); // (***) apply on me if neccesary
            }
        }


        /**
         * Construct and add compute node (groupNode). All next nodes are is new next set (parallel
         * to group) and group links to that computed node.
         */
        public void setGroup() {
            // Set once per node; calling setGroup again keeps the existing end node.
            if (groupEnd != null) return; // group has already been set (don't process twice)

            groupNode = true;

            // The end node shares the group's preferred order and takes over the group's outgoing
            // edges, so successors of the group follow all members.
            GraphNode c = new GraphNode(null, null, preferredOrder);

            c.groupNode = true; // set groupNode to true in groupEnd node
            // belongs inly to computed group node

            Iterator it = next.iterator();

            while (it.hasNext()) c.next.add(it.next()); // copy next list to groupEnd
            // Only the next set is cleared; the successors' prev sets and in-degrees still refer
            // to this node.
            next.clear(); // it must be cyclic (can not depend on group)

            // Edge group -> end; members are linked between them by addGroupMember.
            addLink(c); // add groupEnd as next node (it is empty) but
            // because it is cyclic we have to catch it later
            groupEnd = c;
        }

        /**
         * If group is defined, let new node be its member
         */
        public void addGroupMember(GraphNode member) {
            addLink(member, ELEMENT_OF_GROUP);
            // Member -> group end, so the group end and the group's successors come after every
            // member.
            member.addLink(groupEnd); // catch cyclic group (can happen when groupNode has inzeroInDegreeNodes list
        }

        /**
         * Compares two graph nodes accoding to their preferedOrder.
         */
        public int compareTo(Object o) throws GraphNodeException {
            if (preferredOrder == NO_PREFERRED_ORDER) throw new GraphNodeException(QNameDAG.this,key);
            if (((GraphNode)o).preferredOrder == NO_PREFERRED_ORDER) throw new GraphNodeException(QNameDAG.this, ((GraphNode)o).key);

            // Subtraction is safe here because orders come from a counter starting at 0;
            // NO_PREFERRED_ORDER is rejected above before it could overflow.
            return preferredOrder - (((GraphNode)o).preferredOrder);
        }


    }

}
