/*
 * Tests a logo generator in two ways: end to end, by running Logo.main with a height mode and
 * amount and reading back the JSON of nodes and edges and the SVG it writes, and directly, by
 * growing a tree with runColonization and stepping single nodes. The run helper fills the shared
 * static nodes and edges, which the other helpers read, so each end-to-end test calls run first.
 * Expected heights are recomputed from each node's position or depth and compared with the written
 * z.
 */
package org.elneno;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

// Each test runs Logo.main as a user does, in target/ (see pom.xml), and reads back what it wrote.
public class LogoTest {

    /**
     * C is the point the radial and globe checks measure distances from; EPS is the tolerance for
     * heights recomputed in double arithmetic.
     */
    static final double C = 1005, EPS = 1e-9;

    /**
     * Overwritten by every call to run, so they always describe the latest generated file.
     */
    static JSONArray nodes; static JSONArray edges;

    static void run(String json, String... args) throws Exception {
        Logo.main(args);
        JSONObject root = (JSONObject) new JSONParser().parse(new FileReader(json));
        nodes = (JSONArray) root.get("nodes"); edges = (JSONArray) root.get("edges");
        // A forest with k trees has nodes minus k edges, so for example 10 nodes and 8 edges means
        // exactly two trees.
        assertEquals("two trees", nodes.size() - 2, edges.size());
    }

    /**
     * Casting through Number accepts both the Long and the Double values json-simple produces for
     * JSON numbers.
     */
    static double get(Object o, String key){ return ((Number) ((JSONObject) o).get(key)).doubleValue(); }

    static String svg() throws Exception { return new String(Files.readAllBytes(Paths.get("elneno-white-10.svg"))); }

    static void assertAllZ(double z){ for (Object n : nodes) assertEquals(z, get(n, "z"), 0); }

    @Test public void flatWritesTwoStrokeLayersOfRootToLeafPaths() throws Exception {
        run("elneno-logo.json");
        assertAllZ(0);
        Map<Long,Integer> children = new HashMap<>();
        // Counting edges per parent id leaves one map entry per node that has children, so the
        // remaining nodes are leaves.
        for (Object e : edges) children.merge((long) get(e, "a"), 1, Integer::sum);
        int leaves = nodes.size() - children.size();
        String svg = svg();
        String[] layers = svg.split("<g ");
        // Splitting on the group tag yields the text before the first group plus one piece per
        // group, hence three pieces for two layers.
        assertEquals(3, layers.length);
        for (int i = 1; i < 3; i++) {
            String[] paths = layers[i].split("<path d='");
            // Each layer holds one root-to-leaf path per leaf, and the split adds one leading
            // piece.
            assertEquals(leaves + 1, paths.length);
            for (int p = 1; p < paths.length; p++) assertTrue(paths[p].startsWith("M 1000.00 1000.00 L "));
        }
        assertTrue(layers[1].contains("stroke-width='1.7'") && layers[2].contains("stroke-width='0.4'"));
        assertTrue(svg.trim().endsWith("</svg>"));
    }

    @Test public void growthRisesWithDepthToHeightInEachTree() throws Exception {
        run("elneno-logo-growth.json", "growth", "50");
        Map<Long,Long> parent = new HashMap<>();
        for (Object e : edges) parent.put((long) get(e, "b"), (long) get(e, "a"));
        Map<Long,Integer> deepest = new HashMap<>(); Map<Long,long[]> treeDepth = new HashMap<>();
        for (Object n : nodes) {
            long id = (long) get(n, "id"), top = id; int depth = 0;
            // Walks parent links up to the root, counting steps as depth; the root is the node
            // with no parent entry.
            while (parent.containsKey(top)) { top = parent.get(top); depth++; }
            treeDepth.put(id, new long[]{ top, depth });
            deepest.merge(top, depth, Math::max);
        }
        assertEquals(2, deepest.size());
        for (Object n : nodes) {
            long[] td = treeDepth.get((long) get(n, "id"));
            // Height grows linearly to 50 at the deepest node of its own tree, e.g. depth 2 in a
            // tree 4 deep gives 25.
            assertEquals(50.0 * td[1] / deepest.get(td[0]), get(n, "z"), EPS);
        }
    }

    // z(r, angle) for r = distance from the centre over the largest such distance
    static void assertRadial(String mode, DoubleBinaryOperator z) throws Exception {
        run("elneno-logo-" + mode + ".json", mode, "80");
        double logoR = 0;
        // logoR, the distance of the farthest node, scales r so that it runs from 0 to 1.
        for (Object n : nodes) logoR = Math.max(logoR, Math.hypot(get(n, "x") - C, get(n, "y") - C));
        for (Object n : nodes) {
            double dx = get(n, "x") - C, dy = get(n, "y") - C;
            assertEquals(80 * z.applyAsDouble(Math.hypot(dx, dy) / logoR, Math.atan2(dy, dx)), get(n, "z"), EPS);
        }
    }

    @Test public void domeIsHighestAtTheCentre() throws Exception {
        assertRadial("dome", (r, a) -> Math.sqrt(Math.max(0, 1 - r * r)));
    }

    @Test public void twistRisesWithAngleAndRadius() throws Exception {
        // The angle from atan2 is shifted to a fraction of a full turn, e.g. r = 1 and angle 0
        // give 0.5 times 1, so z = 40.
        assertRadial("twist", (r, a) -> (a + Math.PI) / (2 * Math.PI) * (0.3 + r * 0.7));
    }

    @Test public void waveIsOneDampedSinePeriodAcrossTheRadius() throws Exception {
        // For example r = 0.25 gives sin of a quarter turn times 0.9125, so z = 73.0.
        assertRadial("wave", (r, a) -> Math.sin(r * Math.PI * 2) * (1 - r * 0.35));
    }

    @Test public void globeProjectsOntoASphereAndDrawsTheProjection() throws Exception {
        run("elneno-logo-globe.json", "globe", "120");
        double minZ = Double.MAX_VALUE, maxZ = 0;
        for (Object n : nodes) {
            // s and c are a sine and cosine pair only if the node sits on a sphere of radius 120
            // centred 120 above the plane.
            double s = Math.hypot(get(n, "x") - C, get(n, "y") - C) / 120, c = get(n, "z") / 120 - 1;
            assertEquals(1, s * s + c * c, 1e-9);
            minZ = Math.min(minZ, get(n, "z")); maxZ = Math.max(maxZ, get(n, "z"));
        }
        // The farthest node lands on the opposite pole, the nodes by the centre near the pole.
        assertEquals(0, minZ, EPS);
        assertEquals(240, maxZ, 1);
        Matcher m = Pattern.compile("[ML] ([\\d.]+) ([\\d.]+)").matcher(svg());
        int points = 0;
        // Every drawn M or L coordinate must stay within the sphere's radius of the centre; the
        // extra 0.01 allows for two-decimal output.
        for (; m.find(); points++) assertTrue(Math.hypot(Double.parseDouble(m.group(1)) - C, Double.parseDouble(m.group(2)) - C) <= 120.01);
        assertTrue(points > nodes.size());
    }

    @Test public void unknownModeLeavesTheLogoFlat() throws Exception {
        // A mode name the generator does not match must leave every height at zero.
        run("elneno-logo-spiral.json", "spiral", "120");
        assertAllZ(0);
    }

    static List<Logo.Edge> grow(List<Logo.Node> roots){
        // The fixed seed 7 makes two calls produce identical trees; the call adds its roots to the
        // list it is given.
        return Logo.runColonization(new Random(7), 100, 100, 100, 100, 60, 400, 3.0, 3.0, 40, 12, 300, 10, Logo.ConnectMode.NEAREST, roots);
    }

    @Test public void colonizationGrowsOneReproducibleTreeInSteps() {
        List<Logo.Node> roots = new ArrayList<>(), again = new ArrayList<>();
        List<Logo.Edge> edges = grow(roots), same = grow(again);
        assertEquals(1, roots.size());
        assertTrue(edges.size() > 50);
        assertEquals(edges.size(), same.size());
        for (int i = 0; i < edges.size(); i++) {
            Logo.Edge e = edges.get(i);
            assertSame(e.a, e.b.parent);
            assertTrue(e.a.children.contains(e.b));
            // Each edge is one growth step of exactly 3.0.
            assertEquals(3.0, e.a.pos.distance(e.b.pos), EPS);
            assertEquals(e.b.pos, same.get(i).b.pos);
        }
    }

    @Test public void nextStepsAlongTheMeanPull() {
        Logo.Node n = new Logo.Node(10, 10, null);
        // With no pulls applied there is no direction, so no child is made; the same holds when
        // pulls sum to zero.
        assertNull(n.next(4));
        n.applyGrowth(new Point2D.Double(1, 0)); n.applyGrowth(new Point2D.Double(-1, 0));
        assertNull("opposite pulls cancel", n.next(4));
        n.resetGrowth(); n.applyGrowth(new Point2D.Double(3, 4));
        Logo.Node child = n.next(4);
        // The pull (3, 4) is normalised to (0.6, 0.8) and scaled by the step 4, giving (2.4, 3.2)
        // added to (10, 10).
        assertEquals(12.4, child.pos.x, EPS); assertEquals(13.2, child.pos.y, EPS);
        assertSame(n, child.parent); assertEquals(List.of(child), n.children);
    }
}
