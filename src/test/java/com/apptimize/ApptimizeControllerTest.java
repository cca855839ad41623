/*
 * Robolectric tests of ApptimizeController built on a real ExperimentManager, Tracker and two
 * BackgroundRunners. Each test adds entries to a shared map and pushes them through
 * processExperiments, then checks what the controller runs, returns and records. The static
 * property helpers are checked with small Properties objects. Both runners start in setUp with a
 * 10 ms interval and are stopped in tearDown, so their threads do not outlive a test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android Application passed to the controller and the android.util.Log
 * that ApptimizeLog calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeControllerTest {

    /**
     * Each variant appends its name to ran, so a test can assert which methods ran and in what
     * order; checked and failing give the fallback and error cases.
     */
    public static class CheckoutTest extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variant1() {
            ran.add("variant1");
        }

        public void variant2() {
            ran.add("variant2");
        }

        /**
         * The tests expect a variant that declares a checked exception to be passed over in favour
         * of baseline.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }

        public void failing() {
            throw new IllegalStateException("variant failed");
        }
    }

    /**
     * Counters the two runners increase, so stopRunnersEndsBothRunners can see whether the runners
     * still run.
     */
    private final AtomicInteger primaryRuns = new AtomicInteger();
    private final AtomicInteger secondaryRuns = new AtomicInteger();
    /**
     * Grows across assign calls, so each processExperiments call resends every earlier entry as
     * well.
     */
    private final Map<String, ExperimentEntry> entries = new HashMap<>();
    private Tracker tracker;
    private ExperimentManager serviceClient;
    private ApptimizeController controller;
    private CheckoutTest test;

    @Before
    public void setUp() {
        tracker = new Tracker();
        serviceClient = new ExperimentManager(tracker);
        // Each runner's task only counts its runs; the 10 ms interval makes them run often enough
        // for the stop test.
        controller = new ApptimizeController(serviceClient, new DataStore(), tracker,
                RuntimeEnvironment.getApplication(), "app-key",
                new BackgroundRunner(primaryRuns::incrementAndGet, 10),
                new BackgroundRunner(secondaryRuns::incrementAndGet, 10), new ApptimizeOptions());
        test = new CheckoutTest();
    }

    @After
    public void tearDown() {
        // Stops both runner threads so they do not keep counting into later tests.
        controller.stopRunners();
    }

    private void assign(String key, ExperimentEntry entry) {
        entries.put(key, entry);
        // Resends the whole map; the manager merges it into what it already holds.
        serviceClient.processExperiments(entries);
    }

    @Test
    public void runTestRunsTheAssignedVariantAndRecordsParticipation() {
        // The bucket's value variant1 names the method to run; test id 1, variant id 11.
        assign("checkout", new TestBucket("checkout", "variant1", false, 1L, 11L));
        List<Boolean> firstRuns = new ArrayList<>();
        controller.setOnExperimentRunListener((info, firstRun) -> {
            assertEquals("checkout", info.getTestName());
            firstRuns.add(firstRun);
        });
        // Null means the variant ran without throwing.
        assertNull(controller.runTest("checkout", test));
        controller.runTest("checkout", test);
        assertEquals(List.of("variant1", "variant1"), test.ran);
        // Only the first call is a first run; the second finds info already held under "checkout".
        assertEquals(List.of(true, false), firstRuns);
        assertEquals(Long.valueOf(11L), controller.getTestInfo().get("checkout").getVariantId());
        // Variant info is keyed by variant id 11 and carries only the test name and id.
        assertEquals(Map.of("testName", "checkout", "testId", 1L), controller.getVariantInfo().get(11L));
    }

    @Test
    public void runTestFallsBackToBaseline() {
        // Four fallbacks in turn: no entry, an entry of another kind, a method that does not
        // exist, and a method that declares a checked exception.
        controller.runTest("unknown", test);
        assign("title", new StringEntry("a", "b", false, "titles", 2L, 21L));
        controller.runTest("title", test);
        assign("missing", new TestBucket("missing", "variant9", false, 3L, 31L));
        controller.runTest("missing", test);
        assign("checked", new TestBucket("checked", "checked", false, 4L, 41L));
        controller.runTest("checked", test);
        assertEquals(List.of("baseline", "baseline", "baseline", "baseline"), test.ran);
        // No fallback counts as participation, even though three of the entries carried test info.
        assertTrue(controller.getTestInfo().isEmpty());
    }

    @Test
    public void runTestReturnsTheVariantsRuntimeException() {
        assign("failing", new TestBucket("failing", "failing", false, 5L, 51L));
        // The variant's RuntimeException is returned from runTest rather than thrown out of it.
        RuntimeException thrown = controller.runTest("failing", test);
        assertEquals("variant failed", thrown.getMessage());
    }

    @Test
    public void runTestWithMethodNameRunsThatVariant() {
        // Runs the named method directly, with no entry assigned.
        assertNull(controller.runTest(test, "checkout", "variant2"));
        assertEquals(List.of("variant2"), test.ran);
    }

    @Test
    public void getVariableValueGivesTheAssignedValue() {
        ApptimizeVar<String> title = new ApptimizeVar<>("title", String.class, "Hello");
        ApptimizeVar<Integer> limit = new ApptimizeVar<>("limit", Integer.class, 5);
        // Keys come from VariableAccess.getName, so they match the key the variable derives for
        // its lookup.
        assign(VariableAccess.getName(title), new StringEntry("Hello", "Welcome", false, "titles", 2L, 21L));
        // A plain ExperimentEntry serves non-String types; its declared class is Integer, matching
        // the variable.
        assign(VariableAccess.getName(limit), new ExperimentEntry(Integer.class, 9, false, "limits", 6L, 61L));
        assertEquals("Welcome", controller.getVariableValue(title));
        assertEquals(Integer.valueOf(9), controller.getVariableValue(limit));
        // Reading an assigned variable records participation for its test, here variant 61 of
        // "limits".
        assertEquals(Long.valueOf(61L), controller.getTestInfo().get("limits").getVariantId());
    }

    @Test
    public void getVariableValueFallsBackToTheDefault() {
        ApptimizeVar<String> unset = new ApptimizeVar<>("unset", String.class, "plain");
        // With no entry the variable's own default comes back.
        assertEquals("plain", controller.getVariableValue(unset));

        ApptimizeVar<Integer> usesDefault = new ApptimizeVar<>("usesDefault", Integer.class, 5);
        assign(VariableAccess.getName(usesDefault), new ExperimentEntry(Integer.class, 9, true, "limits", 6L, 61L));
        // With usesDefaultValue true the default 5 wins over 9, and this is not counted as an
        // error.
        assertEquals(Integer.valueOf(5), controller.getVariableValue(usesDefault));
        assertEquals(0, tracker.getErrorReporter().getCount(ErrorCode.INVALID_VARIABLE));

        ApptimizeVar<Integer> wrongType = new ApptimizeVar<>("wrongType", Integer.class, 5);
        // A declared type of Long against an Integer variable gives back the default and raises
        // INVALID_VARIABLE to 1.
        assign(VariableAccess.getName(wrongType), new ExperimentEntry(Long.class, 9L, false, null, null, null));
        assertEquals(Integer.valueOf(5), controller.getVariableValue(wrongType));
        assertEquals(1, tracker.getErrorReporter().getCount(ErrorCode.INVALID_VARIABLE));

        ApptimizeVar<String> otherDefault = new ApptimizeVar<>("otherDefault", String.class, "Hello");
        // The service default "Hi" differs from the variable's "Hello", so "Welcome" is refused
        // and the count reaches 2.
        assign(VariableAccess.getName(otherDefault), new StringEntry("Hi", "Welcome", false, null, null, null));
        assertEquals("Hello", controller.getVariableValue(otherDefault));
        assertEquals(2, tracker.getErrorReporter().getCount(ErrorCode.INVALID_VARIABLE));
    }

    @Test
    public void eventsShowInEventStats() {
        // Trace: purchase 2.5 plus 1.5 sums to 4.0; score records 7 then 3 keep 3.0 while counting
        // 2; share carries a property map but no value.
        controller.track("open");
        controller.track("purchase", 2.5);
        controller.track("purchase", 1.5);
        controller.record("score", 7);
        controller.record("score", 3);
        controller.track("share", EventType.TRACK, Map.of("network", "mail"));
        EventStats stats = controller.getEventStats();
        assertEquals(1, stats.getCount("open"));
        // A delta of 0 works because 2.5 plus 1.5 is exact in binary floating point.
        assertEquals(4.0, stats.getValue("purchase"), 0);
        assertEquals(2, stats.getCount("score"));
        assertEquals(3.0, stats.getValue("score"), 0);
        assertEquals("mail", stats.getProperties("share").get("network"));
    }

    @Test
    public void attributesAreKeptPerScope() {
        // The one-argument setAttribute writes to the USER scope.
        controller.setAttribute("plan", "gold");
        controller.setAttribute(AttributeScope.DEVICE, "model", "pixel");
        controller.setAttributes(AttributeScope.DEVICE, Map.of("os", 35));
        assertEquals(Map.of("plan", "gold"), controller.getAttributes(AttributeScope.USER));
        assertEquals(Map.of("model", "pixel", "os", 35), controller.getAttributes(AttributeScope.DEVICE));
        // Clearing DEVICE leaves USER untouched, showing the scopes are separate maps.
        controller.clearAttributes(AttributeScope.DEVICE);
        assertTrue(controller.getAttributes(AttributeScope.DEVICE).isEmpty());
        assertEquals(Map.of("plan", "gold"), controller.getAttributes(AttributeScope.USER));
    }

    @Test
    public void userIdStaysAndProcessedListenersAreCalled() {
        // The same string twice shows the id is fixed per manager, not made anew on each call.
        assertEquals(controller.getUserId(), controller.getUserId());
        AtomicInteger kept = new AtomicInteger();
        AtomicInteger removed = new AtomicInteger();
        Apptimize.OnExperimentsProcessedListener removedListener = removed::incrementAndGet;
        controller.addOnExperimentsProcessedListener(kept::incrementAndGet);
        controller.addOnExperimentsProcessedListener(removedListener);
        controller.removeOnExperimentsProcessedListener(removedListener);
        // Processing even an empty map fires the listeners; only the one still registered counts.
        serviceClient.processExperiments(entries);
        assertEquals(1, kept.get());
        assertEquals(0, removed.get());
    }

    /** The hidden property name: at run time every hidden text is empty. */
    private static final String HIDDEN = ApptimizeController.validPropertyNames.iterator().next();

    private static Properties properties(String value) {
        // Sets only the first of validPropertyNames, so each helper checked below must read that
        // name.
        Properties properties = new Properties();
        properties.setProperty(HIDDEN, value);
        return properties;
    }

    @Test
    public void validatePropertiesTrimsAndRejectsUnknownNames() throws ConfigurationException {
        Properties properties = properties("  value ");
        // Validation writes the trimmed value back into the same Properties.
        ApptimizeController.validateProperties(properties);
        assertEquals("value", properties.getProperty(HIDDEN));
        // Any name outside validPropertyNames fails validation, and the message ends with that
        // name.
        properties.setProperty("unknown", "1");
        try {
            ApptimizeController.validateProperties(properties);
            fail();
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage().endsWith("unknown"));
        }
    }

    @Test
    public void settingsReadTheHiddenName() throws ConfigurationException {
        Properties set = properties("true");
        // Each helper returns the stored text, or Boolean.TRUE for the flag; with nothing set they
        // give null, and isEnabled gives false.
        assertEquals("true", ApptimizeController.resolvePrimaryValue(set));
        assertEquals("true", ApptimizeController.resolveSecondaryValue(set));
        assertEquals("true", ApptimizeController.getOverrideValue(set));
        assertEquals("true", ApptimizeController.getStringSetting(set));
        assertEquals(Boolean.TRUE, ApptimizeController.getOptionalFlag(set));
        assertTrue(ApptimizeController.isEnabled(set));
        Properties unset = new Properties();
        assertNull(ApptimizeController.resolvePrimaryValue(unset));
        assertNull(ApptimizeController.resolveSecondaryValue(unset));
        assertNull(ApptimizeController.getOverrideValue(unset));
        assertNull(ApptimizeController.getStringSetting(unset));
        assertNull(ApptimizeController.getOptionalFlag(unset));
        assertFalse(ApptimizeController.isEnabled(unset));
    }

    @Test
    public void intervalsAreRaisedToTheMinimum() throws ConfigurationException {
        // 100 ms is raised to the 3000 ms floor while 5000 is kept; a missing value stays null and
        // non-numeric text throws ConfigurationException.
        assertEquals(Long.valueOf(3000L), ApptimizeController.getPrimaryInterval(properties("100")));
        assertEquals(Long.valueOf(3000L), ApptimizeController.getSecondaryInterval(properties("100")));
        assertEquals(Long.valueOf(5000L), ApptimizeController.getPrimaryInterval(properties("5000")));
        assertNull(ApptimizeController.getPrimaryInterval(new Properties()));
        assertNull(ApptimizeController.getSecondaryInterval(new Properties()));
        Properties notANumber = properties("soon");
        try {
            ApptimizeController.getPrimaryInterval(notANumber);
            fail();
        } catch (ConfigurationException expected) {
        }
        try {
            ApptimizeController.getSecondaryInterval(notANumber);
            fail();
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void stopRunnersEndsBothRunners() throws InterruptedException {
        // Waits until each runner has run at least once, so stopping is tested on live threads.
        while (primaryRuns.get() == 0 || secondaryRuns.get() == 0) {
            Thread.sleep(5);
        }
        controller.stopRunners();
        // Gives a run already under way time to finish before the counts are sampled.
        Thread.sleep(50);
        int primary = primaryRuns.get();
        int secondary = secondaryRuns.get();
        // Over 100 ms more at a 10 ms interval, a runner still alive would have moved its count.
        Thread.sleep(100);
        assertEquals(primary, primaryRuns.get());
        assertEquals(secondary, secondaryRuns.get());
    }
}
