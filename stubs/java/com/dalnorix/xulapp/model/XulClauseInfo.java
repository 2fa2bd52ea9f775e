// Stand-in of the UI framework: what a provider reads of a clause (verb, function, conditions, data items).
package com.dalnorix.xulapp.model;

import java.util.Arrays;

public class XulClauseInfo {
    private final XulDataService.Clause _clause;

    XulClauseInfo(XulDataService.Clause clause) {
        _clause = clause;
    }

    /**
     * 1 query, 2 delete, 4 update, 8 insert, 16 invoke.
     */
    public int getVerb() {
        return _clause._verb;
    }

    public String getFunc() {
        return _clause._func;
    }

    public XulDataService.Clause getClause() {
        return _clause;
    }

    public Conditions getCondition(String key) {
        String[] values = _clause._conditions.get(key);
        return values == null ? null : new Conditions(values);
    }

    public String getConditionValue(String key) {
        return getConditionValue(key, null);
    }

    public String getConditionValue(String key, String defaultValue) {
        Conditions conditions = getCondition(key);
        String value = conditions == null ? null : conditions.getValue();
        return value == null ? defaultValue : value;
    }

    public String getDataItemString(String key) {
        String[] values = _clause._dataItems.get(key);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getDataItemStrings(String key) {
        return _clause._dataItems.get(key);
    }

    /**
     * The first value(..) payload of that type, or null.
     */
    public Object getDataItemByType(Class<?> type) {
        for (Object value : _clause._values) {
            if (type.isInstance(value)) {
                return value;
            }
        }
        return null;
    }

    public static class Conditions {
        private final String[] _values;

        Conditions(String[] values) {
            _values = values;
        }

        public boolean test(String value) {
            return Arrays.asList(_values).contains(value);
        }

        public String getValue() {
            return _values.length == 0 ? null : _values[0];
        }

        public String[] getValues() {
            return _values;
        }

        public boolean hasMultiValues() {
            return _values.length > 1;
        }
    }
}
