/*
 * Runs test code and serves experiment values, and forwards tracking, attribute, info and listener
 * calls to the experiment manager it is built with. To run a test, it looks up an experiment entry
 * to get a bucket and finds a public no-argument method by reflection. When that method is
 * missing, declares checked exceptions or cannot be called, it runs the test's baseline instead.
 * Variable values are checked against the entry's type and default before participation is marked.
 * Static helpers check and read configuration Properties, using key and value tables that the
 * static initializer builds once at class load.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeController {

    /**
     * Set once in the static block to the class's simple name; every log call in this class uses
     * it as its tag.
     */
    private static final String logTag;

    /**
     * Public and not final, so any caller can replace it after the static block sets it.
     */
    public static String userAgent;

    /**
     * Property keys that validateProperties accepts; any other key in a configuration makes it
     * throw.
     */
    static final Set<String> validPropertyNames;

    /**
     * Translates a raw property value into the value that resolvePrimaryValue returns;
     * lookupMappedProperty rejects a raw value that is not a key here.
     */
    static final Map<String, String> primaryValueMap;

    /**
     * Same role as primaryValueMap, used by resolveSecondaryValue.
     */
    static final Map<String, String> secondaryValueMap;

    private final DataStore store;

    /**
     * Most public instance methods delegate straight to this object, and runTest and
     * getVariableValue read experiment entries from it.
     */
    private final ExperimentManager serviceClient;

    private final Tracker tracker;

    private final Context context;

    private final String appKey;

    /**
     * The two runners are only used by stopRunners, which stops their workers.
     */
    private final BackgroundRunner primaryRunner;

    private final BackgroundRunner secondaryRunner;

    private final ApptimizeOptions options;

    /**
     * Static initializers run in textual order, so this table is filled before the static block
     * below runs. Entries are read by fixed index for log text and property keys. Indexes are
     * shared across methods, so reordering entries changes both messages and the keys that are
     * looked up.
     */
    private static final String[] strings = {decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars(""))};

    static {
        logTag = ApptimizeController.class.getSimpleName();
        userAgent = decodeString(prepareChars(""));
        // The name set and both value maps are filled in local collections and then wrapped
        // unmodifiable, so the static fields are never seen half built.
        Set<String> names = new HashSet<>();
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        names.add(decodeString(prepareChars("")));
        validPropertyNames = Collections.unmodifiableSet(names);
        Map<String, String> primary = new HashMap<>();
        primary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        primary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        primary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        primary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        primaryValueMap = Collections.unmodifiableMap(primary);
        Map<String, String> secondary = new HashMap<>();
        secondary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        secondary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        secondary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        secondary.put(decodeString(prepareChars("")),
                decodeString(prepareChars("")));
        secondaryValueMap = Collections.unmodifiableMap(secondary);
    }

    /**
     * Stores the collaborators without checking them; a null argument only shows up as a failure
     * when a method first uses it.
     */
    public ApptimizeController(ExperimentManager serviceClient,
                               DataStore store, Tracker tracker,
                               Context context, String appKey,
                               BackgroundRunner primaryRunner,
                               BackgroundRunner secondaryRunner,
                               ApptimizeOptions options) {
        this.serviceClient = serviceClient;
        this.store = store;
        this.tracker = tracker;
        this.context = context;
        this.appKey = appKey;
        this.primaryRunner = primaryRunner;
        this.secondaryRunner = secondaryRunner;
        this.options = options;
    }

    /**
     * Invokes the test method selected by the bucket on the test object, falling back
     * to the test's baseline when no usable method is found.
     *
     * @param test          The test object to operate on.
     * @param bucket        The bucket naming the method to run; null selects the default method.
     * @param name          The name of the test, used for log messages.
     * @param serviceClient Receives the participation record when a bucket is run; may be null.
     * @return the runtime exception thrown by the test code, or null.
     */
    public static RuntimeException runExperimentTest(ApptimizeTest test, TestBucket bucket, String name, ExperimentManager serviceClient) {
        // With a null bucket this default name is the one invoked; it also appears in the outer
        // catch's log if an exception comes before any reassignment.
        String methodName = strings[67];
        try {
            if (bucket != null) {
                methodName = bucket.getMethodName();
            }
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // parameters, so a test method with arguments counts as missing.
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                // Retry with an alternate spelling of the method name.
                method = null;
                // If the name contains strings[61], strings[66] is replaced; otherwise, if it
                // contains strings[64], strings[55] is replaced. In the second case
                // legacyMethodName follows the new name, so the warning shows the rewritten name;
                // in the first case it shows the original.
                String newMethodName = null;
                String legacyMethodName = methodName;
                if (methodName.contains(strings[61])) {
                    newMethodName = methodName.replace(strings[66], strings[57]);
                } else if (methodName.contains(strings[64])) {
                    newMethodName = methodName.replace(strings[55], strings[59]);
                    legacyMethodName = newMethodName;
                }
                if (newMethodName != null) {
                    try {
                        method = test.getClass().getMethod(newMethodName);
                        methodName = newMethodName;
                    } catch (NoSuchMethodException ex2) {
                        method = null;
                    }
                }
                // Neither spelling was found, so the baseline runs and null is returned; a
                // RuntimeException from baseline() goes to the outer catch and is returned.
                if (method == null) {
                    ApptimizeLog.warn(logTag, strings[65] + legacyMethodName + strings[39] + name + strings[53]);
                    // methodName is reassigned before baseline() runs so that, if baseline throws,
                    // the outer catch logs strings[60] and not the missing name.
                    methodName = strings[60];
                    test.baseline();
                    return null;
                }
            }
            if (bucket != null) {
                ApptimizeLog.verbose(logTag, strings[63] + name + strings[46] + methodName + strings[45]);
            }
            // Any declared exception that is not a RuntimeException subclass makes the method be
            // skipped. For example, a method declaring a checked IOException, or even an Error,
            // causes the baseline to run instead.
            for (Class<?> clazz : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(clazz)) {
                    ApptimizeLog.warn(logTag, strings[54] + methodName + strings[48] + name + strings[56]);
                    methodName = strings[52];
                    test.baseline();
                    return null;
                }
            }
            // Participation is recorded before the method runs, so it still counts if the method
            // throws. A null bucket or a null client skips it.
            if (bucket != null && serviceClient != null) {
                serviceClient.markParticipation(KeyUtils.buildKey(strings[40], null, name));
            }
            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException ex) {
                ApptimizeLog.logException(logTag, strings[58] + methodName + strings[42] + name + strings[62], ex);
                methodName = strings[50];
                test.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                // A RuntimeException thrown by test code is unwrapped and returned rather than
                // rethrown. Other causes are logged and swallowed, and null is returned without
                // running the baseline.
                if (ex.getCause() instanceof RuntimeException) {
                    ApptimizeLog.logException(logTag, strings[49] + methodName + strings[38] + name + strings[51], ex);
                    return (RuntimeException) ex.getCause();
                }
                ApptimizeLog.logException(logTag, strings[69] + methodName + strings[41] + name + strings[47], ex);
                return null;
            }
        } catch (RuntimeException ex) {
            ApptimizeLog.logException(logTag, strings[44] + methodName + strings[43] + name + strings[68], ex);
            return ex;
        }
    }

    /**
     * Resolves the bucket for testName and then runs it. A missing entry or one that is not a
     * TestBucket leaves bucket null, so the default method runs and no participation is marked.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test) {
        TestBucket bucket = null;
        try {
            String key = KeyUtils.buildKey(strings[21], null, testName);
            ExperimentEntry experimentData = serviceClient.getExperimentEntry(key);
            if (experimentData == null) {
                ApptimizeLog.error(logTag, strings[17] + testName + strings[16]);
            } else if (experimentData instanceof TestBucket) {
                bucket = (TestBucket) experimentData;
            } else {
                ApptimizeLog.verbose(logTag, strings[19] + testName + strings[18]);
            }
        } catch (Exception ex) {
            // The entry lookup itself failed, so the baseline runs directly and the bucket logic
            // is skipped; a RuntimeException from baseline() is returned.
            ApptimizeLog.logFailure(logTag, strings[20], ex);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException ex1) {
                return ex1;
            }
        }
        return runExperimentTest(test, bucket, testName, serviceClient);
    }

    public ExperimentManager getServiceClient() {
        return serviceClient;
    }

    public DataStore getManager() {
        return store;
    }

    public EventStats getEventStats() {
        return tracker.getEventStats();
    }

    public void track(String name) {
        serviceClient.track(name);
    }

    public void track(String name, double value) {
        serviceClient.track(name, value);
    }

    public void record(String name, double value) {
        serviceClient.record(name, value);
    }

    public void track(String eventName, EventType eventType, Map<String, Object> eventProperties) {
        // Passes a copy of the caller's map, so later changes to the caller's map do not reach the
        // client; a null map throws NullPointerException from the HashMap constructor.
        serviceClient.track(eventName, eventType, new HashMap<>(eventProperties));
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> variable) {
        // The default value is returned when the entry is missing, its type differs, or a default
        // string check fails. Participation is marked only after every check passes.
        Object defaultValue = VariableAccess.getDefaultValue(variable);
        String name = VariableAccess.getName(variable);
        ExperimentEntry experimentData = serviceClient.getExperimentEntry(name);
        if (experimentData == null) {
            ApptimizeLog.error(logTag, strings[12] + KeyUtils.displayName(name) + strings[11]);
            return (T) defaultValue;
        }
        if (!experimentData.getType().equals(VariableAccess.getType(variable))) {
            ApptimizeLog.warn(logTag, strings[5] + KeyUtils.displayName(name) + strings[2] + experimentData.getType() + strings[4]);
            tracker.getErrorReporter().report(ErrorCode.INVALID_VARIABLE);
            return (T) defaultValue;
        }
        // When the variable carries a default string, the entry must be a StringEntry whose string
        // equals it exactly. For example, defaults differing only in case are rejected.
        String defaultString = VariableAccess.getDefaultString(variable);
        if (defaultString != null) {
            if (!(experimentData instanceof StringEntry)) {
                ApptimizeLog.warn(logTag, strings[7] + KeyUtils.displayName(name) + strings[6]);
                tracker.getErrorReporter().report(ErrorCode.INVALID_VARIABLE);
                return (T) defaultValue;
            }
            String experimentValue = ((StringEntry) experimentData).getStringValue();
            if (!defaultString.equals(experimentValue)) {
                ApptimizeLog.warn(logTag, strings[3] + KeyUtils.displayName(name) + strings[13] + experimentValue + strings[10]);
                tracker.getErrorReporter().report(ErrorCode.INVALID_VARIABLE);
                return (T) defaultValue;
            }
        }
        serviceClient.markParticipation(name);
        // Even when the entry says to use the default, participation was already marked above. The
        // unchecked cast means a wrong value type only fails later, at the caller's assignment.
        Object finalValue = experimentData.usesDefaultValue() ? defaultValue : experimentData.getValue();
        ApptimizeLog.verbose(logTag, strings[9] + KeyUtils.displayName(name) + strings[8] + finalValue);
        return (T) finalValue;
    }

    public void setAttribute(String attributeName, Object value) {
        serviceClient.setAttribute(attributeName, value);
    }

    public void setAttribute(AttributeScope scope, String attributeName, Object value) {
        serviceClient.setAttribute(scope, attributeName, value);
    }

    public void setAttributes(AttributeScope scope, Map<String, Object> attrs) {
        serviceClient.setAttributes(scope, attrs);
    }

    public void clearAttributes(AttributeScope scope) {
        serviceClient.clearAttributes(scope);
    }

    public Map<String, Object> getAttributes(AttributeScope scope) {
        return serviceClient.getAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return serviceClient.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getVariantInfo() {
        return serviceClient.getVariantInfo();
    }

    public String getUserId() {
        return serviceClient.getUserId();
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        serviceClient.setOnExperimentRunListener(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        serviceClient.removeOnExperimentsProcessedListener(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        serviceClient.addOnExperimentsProcessedListener(listener);
    }

    /**
     * Rejects unknown or empty property names and trims every value.
     */
    public static void validateProperties(Properties properties) throws ConfigurationException {
        // Checks every key against validPropertyNames. getProperty returns null for a non-String
        // value, so such a value is rejected as well. Each value is trimmed and written back, so
        // later getters see, for example, " 5000 " as "5000", which Long.parseLong then accepts.
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            String property = properties.getProperty(key);
            if (property == null || !validPropertyNames.contains(key)) {
                throw new ConfigurationException(strings[15] + key);
            }
            properties.setProperty(key, property.trim());
        }
    }

    public static String resolvePrimaryValue(Properties properties) throws ConfigurationException {
        // A value under strings[25] takes precedence over the mapped property; null comes back
        // when neither is set.
        if (properties.containsKey(strings[25])) {
            return properties.getProperty(strings[27]);
        }
        return lookupMappedProperty(properties, strings[26], primaryValueMap);
    }

    public static String resolveSecondaryValue(Properties properties) throws ConfigurationException {
        if (properties.containsKey(strings[30])) {
            return properties.getProperty(strings[29]);
        }
        return lookupMappedProperty(properties, strings[31], secondaryValueMap);
    }

    public static String getOverrideValue(Properties properties) {
        // Returns null when strings[0] is absent, so callers can tell an unset override apart.
        if (properties.containsKey(strings[0])) {
            return properties.getProperty(strings[1]);
        }
        return null;
    }

    /**
     * Maps the value of the given property through the map; unknown values are rejected.
     */
    private static String lookupMappedProperty(Properties properties, String key, Map<String, String> map) throws ConfigurationException {
        // An absent key gives null, while a present key whose value is not in the map throws. For
        // example, a value missing from primaryValueMap stops configuration instead of being
        // ignored.
        if (properties.containsKey(key)) {
            String property = properties.getProperty(key);
            if (!map.containsKey(property)) {
                throw new ConfigurationException(strings[37] + key + strings[36] + property);
            }
            return map.get(property);
        }
        return null;
    }

    /**
     * No interval is read unless resolvePrimaryValue yields a value, and that call can itself
     * throw for an unmapped value.
     */
    public static Long getPrimaryInterval(Properties properties) throws ConfigurationException {
        if (resolvePrimaryValue(properties) == null) {
            return null;
        }
        String property = properties.getProperty(strings[34]);
        if (property != null) {
            try {
                // Examples: "1000" and "-1" both become 3000 with an info log, "5000" is kept, and
                // "abc" throws ConfigurationException; an absent key returns null.
                long interval = Long.parseLong(property);
                // Intervals below the minimum are raised to it.
                if (interval < 3000L) {
                    interval = 3000L;
                    ApptimizeLog.info(logTag, strings[33]);
                }
                return interval;
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(strings[32]);
            }
        }
        return null;
    }

    public static Long getSecondaryInterval(Properties properties) throws ConfigurationException {
        // Same flow as getPrimaryInterval: it depends on resolveSecondaryValue, uses the same 3000
        // floor, and throws on a value that is not a number.
        if (resolveSecondaryValue(properties) == null) {
            return null;
        }
        String property = properties.getProperty(strings[23]);
        if (property != null) {
            try {
                long interval = Long.parseLong(property);
                // Intervals below the minimum are raised to it.
                if (interval < 3000L) {
                    interval = 3000L;
                    ApptimizeLog.info(logTag, strings[22]);
                }
                return interval;
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(strings[24]);
            }
        }
        return null;
    }

    public static Boolean getOptionalFlag(Properties properties) {
        // Boolean.valueOf gives true only for "true" in any letter case and false for any other
        // text; null means the key is absent.
        String property = properties.getProperty(strings[28]);
        if (property != null) {
            return Boolean.valueOf(property);
        }
        return null;
    }

    public static String getStringSetting(Properties properties) {
        return properties.getProperty(strings[14]);
    }

    public static boolean isEnabled(Properties properties) {
        // An absent key counts as false, unlike getOptionalFlag, which returns null.
        String property = properties.getProperty(strings[35]);
        if (property != null) {
            return Boolean.valueOf(property);
        }
        return false;
    }

    public void stopRunners() {
        // The primary worker is stopped first; if stopping it throws, the secondary worker is not
        // stopped.
        primaryRunner.getWorker().stop();
        secondaryRunner.getWorker().stop();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runTest(ApptimizeTest test, String testName, String methodName) {
        // Builds a bucket directly from the given method name without an experiment lookup, so
        // that method is tried and participation is marked for testName.
        return runExperimentTest(test, new TestBucket(testName, methodName, false, null, null), testName, serviceClient);
    }

    /**
     * Masks the first character of single-character strings before decoding.
     */
    private static char[] prepareChars(String s) {
        // The loop body runs once: any length other than one returns the array as it is, and a
        // length of one leaves the loop. That single character is XORed with 0x70 in place before
        // decodeString adds its own key.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x70;
        return chars;
    }

    /**
     * XORs each character with a repeating five-value key and interns the result.
     */
    private static String decodeString(char[] chars) {
        // Each character is XORed in place with a key chosen by index % 5: 118, 25, 66, 100, 112.
        // For example, index 7 gives 7 % 5 = 2 and key 66. Interning makes equal results share one
        // String instance.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
