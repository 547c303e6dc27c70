/*
 * Checks that a StatModel survives an XML store and load, that comparing two models yields a
 * difference model and also loads the other model into the first as its reference, that node
 * lookup follows the current selection, and that a profile is named by its host start time. Every
 * test builds its own model through the helper below, so the tests share no state.
 */
package com.ti.dvt.energytrace.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class StatModelTest {

    static StatModel model(String name, double energy, String function) {
        StatModel model = new StatModel("EnergyTrace");
        model.setName(name);
        Node system = model.getRoot().addChild(new StatModel.SystemNode("System"));
        system.setMeasurementValue(StatModel.FIELD_ENERGY, energy);
        system.setMeasurementValue(StatModel.FIELD_CYCLE, 1000);
        Node am = model.getRoot().addChild(new Node("CPU")).addChild(new StatModel.StateNode("AM"));
        StatModel.FuncNode func = new StatModel.FuncNode(function);
        func.setFileName("main.c");
        func.setLineNo(12);
        // The function gets half the system energy, so for 10 it holds 5 and for 6 it holds 3; the
        // load and compare tests check these figures.
        am.addChild(func).setMeasurementValue(StatModel.FIELD_ENERGY, energy / 2);
        model.getTargetStopWatch().setEnd(5000);
        return model;
    }

    @Test
    public void storesAndLoadsTheSameProfile() throws Exception {
        StatModel model = model("A", 10, "main");
        model.setEnergyOnlyMode(true);
        File file = File.createTempFile("profile", ".xml");
        model.store(file.getPath(), new StatModel.StatModelExceptionListener());

        // Loading from the path just written records that path as the model's filename, which the
        // next assertion checks.
        StatModel loaded = StatModel.load(file.getPath(), new StatModel.StatModelExceptionListener());
        assertEquals("A", loaded.getName());
        assertEquals(file.getPath(), loaded.getFilename());
        assertTrue(loaded.isEnergyOnlyMode());
        assertEquals(5000, loaded.getTargetStopWatch().getElapsedTime());
        assertEquals(10, loaded.findNode(loaded.getRoot(), "System", false).getMeasurementValue(StatModel.FIELD_ENERGY), 0);
        StatModel.FuncNode func = (StatModel.FuncNode) loaded.findNode(loaded.getRoot(), "main", true);
        assertEquals("main.c", func.getFileName());
        assertEquals(5, func.getMeasurementValue(StatModel.FIELD_ENERGY), 0);
        // The dotted name leaves out the root. The level counts root 0, CPU 1, AM 2 and main 3, so
        // the function reports 3.
        assertEquals("CPU.AM.main", func.constructLongDotName());
        assertEquals(3, func.getLevel());

        String xml = Files.readString(file.toPath());
        // The only change is the model name, which becomes an object of a class that store never
        // writes. Load must then return null instead of throwing, even with a listener that
        // ignores the error.
        Files.writeString(file.toPath(), xml.replace("<string>A</string>", "<object class=\"java.util.Date\"/>"));
        assertNull("names a class that store does not write", StatModel.load(file.getPath(), e -> { }));
    }

    @Test
    public void comparesWithAReferenceAndResetsIt() {
        StatModel a = model("A", 10, "main");
        StatModel b = model("B", 6, "isr");
        b.getTargetStopWatch().setEnd(3000);

        // For each node, the difference is this model's value minus the other model's, and a node
        // found in only one model counts as 0 in the other. System gives 10 - 6 = 4, main gives 5
        // - 0 = 5 and isr gives 0 - 3 = -3. The name joins both names with a dash.
        StatModel diff = a.compareTo(b);
        assertEquals("A-B", diff.getName());
        assertEquals(4, diff.findNode(null, "System", false).getMeasurementValue(StatModel.FIELD_ENERGY), 0);
        assertEquals(5, diff.findNode(null, "main", true).getMeasurementValue(StatModel.FIELD_ENERGY), 0);
        assertEquals(-3, diff.findNode(null, "isr", true).getMeasurementValue(StatModel.FIELD_ENERGY), 0);
        assertEquals(12, ((StatModel.FuncNode) diff.findNode(null, "main", true)).getLineNo());
        // Comparing also changes a itself. B's values become a's reference values while a keeps
        // its own, so System holds 10 with reference 6. B's isr branch is merged into a, and B's
        // elapsed time of 3000 becomes a's compare time.
        Node system = a.findNode(null, "System", false);
        assertEquals(6, system.getRefMeasurementValue(StatModel.FIELD_ENERGY), 0);
        assertEquals(10, system.getMeasurementValue(StatModel.FIELD_ENERGY), 0);
        assertNotNull("structure of B added to A", a.findNode(null, "isr", true));
        assertEquals(3000, a.getTargetStopWatch().getCompareElapsedTime());

        // Resetting clears each reference value to NaN and the compare time to 0, while the node's
        // own value stays.
        a.resetReference();
        assertTrue(Double.isNaN(system.getRefMeasurementValue(StatModel.FIELD_ENERGY)));
        assertEquals(0, a.getTargetStopWatch().getCompareElapsedTime());
    }

    @Test
    public void findsNodesAndTellsListenersOfTheSelection() {
        StatModel model = model("A", 10, "main");
        final ArrayList<Node> selected = new ArrayList<Node>();
        StatModel.NodeSelectionListener listener = event -> selected.add(event.node);
        model.addNodeSelectionListener(listener);
        // The same listener is added twice, yet the fired event arrives only once (size 1), so
        // adding a listener again does not double its calls.
        model.addNodeSelectionListener(listener);

        model.fireSelectionEvent(this, "main");
        assertEquals(1, selected.size());
        assertEquals("main", selected.get(0).getName());

        Node cpu = model.findNode(null, "CPU", false);
        // After CPU is selected, a lookup starting from null finds AM, which lies under CPU, but
        // not System, which sits beside CPU. A null start therefore searches from the selected
        // node.
        model.selectCurrentNode(cpu);
        assertSame(cpu.findChild("AM", false), model.findNode(null, "AM", false));
        assertEquals(null, model.findNode(null, "System", false));
    }

    @Test
    public void namesTheProfileByItsStartTime() {
        StatModel model = model("A", 10, "main");
        model.getHostStopWatch().setStart(0);
        // SimpleDateFormat uses the default time zone, so the expected text is built the same way
        // as the name rather than hard-coded.
        String time = new java.text.SimpleDateFormat("yyyy_MM_dd_HHmmss").format(0L);
        // A start time of 0 gives the epoch timestamp. The "_D_" marker appears only when
        // energy-only mode is off; with it on, the name drops the marker.
        assertEquals("EnergyTrace_D_" + time, model.setNameByHostTime());
        model.setEnergyOnlyMode(true);
        assertEquals("EnergyTrace_" + time, model.setNameByHostTime());
    }
}
