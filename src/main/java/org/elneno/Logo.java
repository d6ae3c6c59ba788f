/*
 * Grows two branching trees by space colonization from the same seed point with differently seeded
 * random generators. The first command-line argument picks a depth pass, and the second sets its
 * height. Most passes only set each node's z, but globe also moves the 2D positions. The trees are
 * then written as a two-layer SVG of root-to-leaf polylines and as a JSON list of nodes and edges.
 * Every later pass reaches the nodes by walking children from the roots that runColonization adds
 * to the shared allRoots list.
 */
package org.elneno;

import java.awt.geom.Point2D;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Logo {

    enum ConnectMode { ALL_NEIGHBORS, NEAREST, RANDOM }

    /**
     * Boundary attractors are exempt from both removal passes in runColonization, so they keep
     * pulling the nearest node for the whole run.
     */
    static class Attractor {
        Point2D.Double pos; boolean boundary;
        Attractor(double x, double y, boolean b){ pos=new Point2D.Double(x,y); boundary=b; }
    }

    /**
     * Building a Node with a parent appends it to that parent's children, so constructing a child
     * is what links it into the tree.
     */
    static class Node {
        Point2D.Double pos;
        Node parent;
        List<Node> children = new ArrayList<>();
        Point2D.Double growDir = new Point2D.Double(0,0);
        int growCount=0;
        double z = 0.0; // depth for 3D
        Node(double x,double y,Node p){
            pos=new Point2D.Double(x,y); parent=p;
            if (p!=null) p.children.add(this);
        }
        void resetGrowth(){ growDir.setLocation(0,0); growCount=0; }
        void applyGrowth(Point2D.Double dir){
            growDir.x+=dir.x; growDir.y+=dir.y; growCount++;
        }
        /**
         * Averages the unit pulls gathered this iteration and steps stepSize along their
         * normalized direction; e.g. pulls (1,0) and (0,1) average to (0.5,0.5), which normalizes
         * to (0.707,0.707), so a step of 4 gives an offset of about (2.83,2.83). It returns null
         * when nothing pulled the node or when the pulls cancel, as two exactly opposite ones do.
         */
        Node next(double step){
            if(growCount==0) return null;
            double dx=growDir.x/growCount; double dy=growDir.y/growCount;
            double len=Math.sqrt(dx*dx+dy*dy);
            if(len==0) return null;
            return new Node(pos.x+dx/len*step, pos.y+dy/len*step, this);
        }
    }

    /**
     * Joins a node to the child grown from it in the same iteration.
     */
    static class Edge {
        Node a,b;
        Edge(Node a,Node b){ this.a=a; this.b=b; }
    }

    public static void main(String[] args) throws IOException {

        int w=2000,h=2000;
        // Each colonization run gets its own generator, so the two runs scatter different
        // attractor fields around the same seed.
        Random rng = new Random(69);

        Random rng2 = new Random(420);

        // Depth mode: "flat"(default), "growth", "dome", "twist", "wave", "globe"
        // depthHeight controls the spatial amplitude of all non-flat modes.
        String depthMode = (args.length > 0) ? args[0] : "flat";
        // A non-numeric second argument makes parseDouble throw NumberFormatException before
        // anything is written.
        double depthHeight = (args.length > 1) ? Double.parseDouble(args[1]) : 120.0;

        List<Edge> allEdges = new ArrayList<>();
        List<Node> allRoots = new ArrayList<>();

        // Both runs seed at (1000,1000), just off the field centre (1005,1005), with radius 200,
        // 2000 interior and 96 rim attractors, step and kill distance 4, influence 90 and at most
        // 1000 iterations.
        allEdges.addAll(runColonization(rng,1000,1000,1005,1005,200,2000,4.0,4.0,90,96,1000,10,ConnectMode.NEAREST,allRoots));
        allEdges.addAll(runColonization(rng2,1000,1000,1005,1005,200,2000,4.0,4.0,90,96,1000,10,ConnectMode.NEAREST,allRoots));

        // Globe overwrites pos, so it has to run before the SVG is written. Taking the maximum
        // radius over both roots first gives the two trees a shared scale, and starting logoR at 1
        // keeps the divisor above zero.
        if ("globe".equals(depthMode)) {
            double logoR = 1;
            for (Node r : allRoots) logoR = Math.max(logoR, maxRadius(r, 1005, 1005));
            for (Node r : allRoots) applyGlobe(r, depthHeight, 1005, 1005, logoR);
        } else if (!"flat".equals(depthMode)) {
            double logoR = 1;
            for (Node r : allRoots) logoR = Math.max(logoR, maxRadius(r, 1005, 1005));
            for (Node r : allRoots) applyDepth(r, depthMode, depthHeight, 1005, 1005, logoR);
        }

        // === Layered stroke SVG ===
        try (PrintWriter out = new PrintWriter(new FileWriter("elneno-white-10.svg"))) {
            out.printf("<svg xmlns='http://www.w3.org/2000/svg' width='%d' height='%d' viewBox='0 0 %d %d'>%n", w, h, w, h);
            out.println("<defs>");
            out.println("  <filter id='soft-stroke' x='-5%' y='-5%' width='110%' height='110%'>");
            out.println("    <feGaussianBlur in='SourceGraphic' stdDeviation='0.2' />");
            out.println("  </filter>");
            out.println("</defs>");

            // ---- Layer 1: Widest & softest ----
            out.println("<g stroke='black' stroke-width='1.7' fill='none' stroke-linecap='round' filter='url(#soft-stroke)'>");
            // Each root-to-leaf path becomes one polyline, so a trunk segment shared by several
            // leaves is drawn once per leaf.
            for (Node root : allRoots) {
                List<List<Node>> branches = new ArrayList<>();
                collectBranches(root, new ArrayList<>(), branches);
                for (List<Node> branch : branches) {
                    // A root that never grew gives a one-node branch with no segment to draw.
                    if (branch.size() < 2) continue;
                    StringBuilder d = new StringBuilder();
                    d.append(String.format("M %.2f %.2f ", branch.get(0).pos.x, branch.get(0).pos.y));
                    for (int i = 1; i < branch.size(); i++)
                        d.append(String.format("L %.2f %.2f ", branch.get(i).pos.x, branch.get(i).pos.y));
                    out.printf("<path d='%s' />%n", d.toString());
                }
            }
            out.println("</g>");

            // ---- Layer 2: Hard line ----
            out.println("<g stroke='black' stroke-width='0.4' fill='none' stroke-linecap='round'>");
            // Same geometry as the first layer, drawn thinner and without the blur filter on top
            // of it.
            for (Node root : allRoots) {
                List<List<Node>> branches = new ArrayList<>();
                collectBranches(root, new ArrayList<>(), branches);
                for (List<Node> branch : branches) {
                    if (branch.size() < 2) continue;
                    StringBuilder d = new StringBuilder();
                    d.append(String.format("M %.2f %.2f ", branch.get(0).pos.x, branch.get(0).pos.y));
                    for (int i = 1; i < branch.size(); i++)
                        d.append(String.format("L %.2f %.2f ", branch.get(i).pos.x, branch.get(i).pos.y));
                    out.printf("<path d='%s' />%n", d.toString());
                }
            }
            out.println("</g>");

            out.println("</svg>");
        }

        // === JSON export ===
        JSONObject root = new JSONObject();
        JSONArray nodes = new JSONArray();
        JSONArray edgesArr = new JSONArray();
        Map<Node,Integer> nodeIdMap = new HashMap<>();
        int idCounter=0;
        // The counter is carried across roots, so ids stay unique: the first tree takes 0 to n-1
        // and the second starts at n.
        for(Node n: allRoots) idCounter = collectNodeJson(n,nodeIdMap,nodes,idCounter);
        for(Edge e: allEdges){
            JSONObject ej = new JSONObject();
            // Every edge endpoint was reached by the pre-order walk as a child of a root, so each
            // one has an id in the map.
            ej.put("a", nodeIdMap.get(e.a)); ej.put("b", nodeIdMap.get(e.b));
            edgesArr.add(ej);
        }
        root.put("nodes", nodes); root.put("edges", edgesArr);
        String jsonName = "flat".equals(depthMode) ? "elneno-logo.json" : "elneno-logo-" + depthMode + ".json";
        try (FileWriter fw = new FileWriter(jsonName)){ fw.write(root.toJSONString()); }
        System.out.println("Saved " + jsonName);
        System.out.println("Saved elneno-white-10.svg");
    }

    /**
     * In growth mode z grows with tree depth from each root's own deepest leaf; e.g. with maxDepth
     * 200, depth 50 and height 120 the node gets z 30.
     */
    private static void applyDepth(Node node, String mode, double height, double cx, double cy, double logoR) {
        if ("growth".equals(mode)) {
            int maxDepth = maxDepth(node, 0);
            applyGrowthDepth(node, height, maxDepth, 0);
        } else {
            applyDepth(node, mode, height, cx, cy, logoR, new HashSet<>());
        }
    }

    /**
     * The seen set stops any node from being visited twice. Dividing by logoR keeps r within 0 to
     * 1, and for dome that means r=0 gives the full height and r=1 gives 0. Wave covers one sine
     * period and tapers to 0.65 at the rim; e.g. r=0.25 gives 0.9125 times the height. Twist maps
     * the angle from -π to π onto 0 to 1 and scales it by 0.3+0.7r.
     */
    private static void applyDepth(Node node, String mode, double height, double cx, double cy, double logoR, Set<Node> seen) {
        if (!seen.add(node)) return;
        double dx = node.pos.x - cx, dy = node.pos.y - cy;
        double dist = Math.sqrt(dx*dx + dy*dy);
        double r = dist / logoR;
        switch (mode) {
            case "dome": node.z = height * Math.sqrt(Math.max(0, 1 - r * r)); break;
            case "wave": node.z = height * Math.sin(r * Math.PI * 2) * (1 - r * 0.35); break;
            case "twist": {
                double angle = Math.atan2(dy, dx);
                node.z = height * ((angle + Math.PI) / (2 * Math.PI)) * (0.3 + r * 0.7);
                break;
            }
            default: node.z = 0.0;
        }
        for (Node c : node.children) applyDepth(c, mode, height, cx, cy, logoR, seen);
    }

    // Projects 2D logo nodes onto a sphere using [cx,cy] as the pole.
    // Each node's 2D distance from cx/cy maps to a polar angle θ ∈ [0, π]:
    //   θ=0  → pole (pos unchanged), θ=π/2 → equator, θ=π → opposite pole.
    // logoR should be the max 2D distance across all roots so the full range is used.
    // pos.x/y are overwritten with the projected x/y so the SVG renders a sphere projection.
    // z = radius * (1 + cos(theta)), giving a range of [0, 2*radius].
    private static void applyGlobe(Node node, double radius, double cx, double cy, double logoR) {
        double dx = node.pos.x - cx;
        double dy = node.pos.y - cy;
        double d  = Math.hypot(dx, dy);
        // The clamp sends anything beyond logoR to the opposite pole. For d = logoR/2, theta is
        // π/2, so the node lands radius away from the centre with z equal to radius. The projected
        // size follows depthHeight, not logoR.
        double theta = Math.min(1.0, d / logoR) * Math.PI; // polar angle 0..π
        double phi   = Math.atan2(dy, dx);
        double sinTheta = Math.sin(theta);
        node.pos.x = cx + radius * sinTheta * Math.cos(phi);
        node.pos.y = cy + radius * sinTheta * Math.sin(phi);
        node.z = radius * (1.0 + Math.cos(theta)); // [0, 2*radius]
        for (Node c : node.children) applyGlobe(c, radius, cx, cy, logoR);
    }

    /**
     * Measures 2D distance from the centre, so it has to run before applyGlobe overwrites pos.
     */
    private static double maxRadius(Node node, double cx, double cy) {
        double max = Math.hypot(node.pos.x - cx, node.pos.y - cy);
        for (Node c : node.children) max = Math.max(max, maxRadius(c, cx, cy));
        return max;
    }

    /**
     * Returns the number of edges from the node to its deepest leaf; a lone node returns 0, which
     * applyGrowthDepth turns into z 0.
     */
    private static int maxDepth(Node node, int depth) {
        int max = depth;
        for (Node c : node.children) max = Math.max(max, maxDepth(c, depth + 1));
        return max;
    }

    private static void applyGrowthDepth(Node node, double height, int maxDepth, int depth) {
        node.z = (maxDepth == 0) ? 0.0 : height * ((double) depth / maxDepth);
        for (Node c : node.children) applyGrowthDepth(c, height, maxDepth, depth + 1);
    }

    /**
     * Emits one root-to-leaf list per leaf in depth-first order, so a node with k leaves below it
     * appears in k lists.
     */
    private static void collectBranches(Node node, List<Node> current, List<List<Node>> out){
        current.add(node);
        if(node.children.isEmpty()){
            out.add(new ArrayList<>(current));
        } else {
            for(Node c: node.children) collectBranches(c, current, out);
        }
        // Backtracking reuses one path list, which is why a leaf stores a copy of it.
        current.remove(current.size()-1);
    }

    /**
     * Each iteration drops attractors, clears the pulls, gathers new pulls and then grows one
     * child from each node that was pulled. A node keeps receiving children over later iterations,
     * which is how branches split.
     */
    public static List<Edge> runColonization(Random rng,
                                             double seedX, double seedY,
                                             double fieldCX, double fieldCY, double fieldRadius,
                                             int numAttractors,
                                             double stepSize, double killDist,
                                             double influenceDist,
                                             int rimCount,
                                             int maxIterations,
                                             double connectDist,
                                             ConnectMode mode,
                                             List<Node> allRoots) {

        List<Attractor> attractors = new ArrayList<>();
        List<Node> nodes = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();

        Node root = new Node(seedX, seedY, null);
        nodes.add(root);
        allRoots.add(root);

        // Seed random attractors inside the field radius
        for(int i = 0; i < numAttractors; i++){
            double angle = rng.nextDouble() * 2 * Math.PI;
            // The square root spreads points evenly over the disc's area instead of crowding them
            // toward the centre.
            double r = Math.sqrt(rng.nextDouble()) * fieldRadius;
            attractors.add(new Attractor(fieldCX + r*Math.cos(angle), fieldCY + r*Math.sin(angle), false));
        }
        // Seed boundary ring attractors
        for(int i = 0; i < rimCount; i++){
            double angle = 2*Math.PI*i/rimCount;
            attractors.add(new Attractor(fieldCX + fieldRadius*Math.cos(angle), fieldCY + fieldRadius*Math.sin(angle), true));
        }

        int iteration = 0;
        // With rimCount above zero the list never empties, so the loop ends only through
        // maxIterations or an iteration that grows no node.
        while(!attractors.isEmpty() && iteration < maxIterations){
            iteration++;

            // Kill attractors too close to existing nodes
            attractors.removeIf(a -> !a.boundary && nodes.stream().anyMatch(n -> n.pos.distance(a.pos) < killDist));
            // Remove far attractors
            attractors.removeIf(a -> !a.boundary && nodes.stream().noneMatch(n -> n.pos.distance(a.pos) < influenceDist));

            // Pulls are counted afresh each iteration, and without this reset an old direction
            // would keep steering growth.
            for(Node n: nodes) n.resetGrowth();

            // Growth accumulation
            for(Attractor a : attractors){
                // Each attractor pulls only its nearest node within influenceDist. Because the
                // comparison is strict, a tie goes to the earlier node in the list.
                Node closest = null; double minDist = Double.MAX_VALUE;
                for(Node n: nodes){
                    double d = n.pos.distance(a.pos);
                    if(d < minDist && d < influenceDist){ minDist=d; closest = n; }
                }
                if(closest != null){
                    double dx = a.pos.x - closest.pos.x;
                    double dy = a.pos.y - closest.pos.y;
                    double len = Math.sqrt(dx*dx + dy*dy);
                    if(len > 0) closest.applyGrowth(new Point2D.Double(dx/len, dy/len));
                }
            }

            // Create new nodes
            List<Node> newNodes = new ArrayList<>();
            // Children go into a separate list, so nodes created in this iteration cannot grow
            // until the next one.
            for(Node n: nodes){
                Node child = n.next(stepSize);
                if(child != null){
                    newNodes.add(child);
                    edges.add(new Edge(n, child));
                }
            }

            if(newNodes.isEmpty()) break;
            nodes.addAll(newNodes);
        }

        return edges;
    }

    /**
     * Numbers nodes in pre-order and returns the next free id, so callers can keep numbering
     * across several roots.
     */
    private static int collectNodeJson(Node node, Map<Node,Integer> ids, JSONArray arr, int idCounter){
        int id = idCounter++;
        ids.put(node, id);
        JSONObject jn = new JSONObject(); jn.put("id", id);
        jn.put("x", node.pos.x); jn.put("y", node.pos.y); jn.put("z", node.z);
        arr.add(jn);
        for(Node c: node.children) idCounter = collectNodeJson(c, ids, arr, idCounter);
        return idCounter;
    }
}
