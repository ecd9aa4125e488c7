package com.daldanix.base;

import com.daldanix.beem.utils.Utils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

public class BaseDataObject implements Serializable {

    /**
     * Stays null until the first problem is recorded, and then collects errors from every reader
     * call on this object; nothing in this class ever clears it.
     */
    protected ArrayList<Exception> errors;

    /**
     * Booleans pass through, and numbers count as true when longValue is nonzero, so 0.5 truncates
     * to 0 and gives false. Strings accept only "true", "false", "1" or "0", ignoring case, so
     * "yes" keeps the default and logs an error.
     */
    private boolean boolAtPath(String path, boolean defaultValue, Map dict, boolean required) {
        boolean ret = defaultValue;
        Object val = dict.get(path);
        Exception error = null;

        if (val != null) {
            if (val instanceof Boolean) {
                ret = (boolean) val;
            } else if (val instanceof Number) {
                ret = ((Number) val).longValue() != 0;
            } else if (val instanceof String) {
                String text = (String) val;
                if (text.equalsIgnoreCase("true")) {
                    ret = true;
                } else if (text.equalsIgnoreCase("false")) {
                    ret = false;
                } else if (text.equalsIgnoreCase("1")) {
                    ret = true;
                } else if (text.equalsIgnoreCase("0")) {
                    ret = false;
                } else {
                    error = new Exception(String.format("Ignoring value of '%s' at path '%s' when wanting Bool.", text, path));
                }
            } else {
                error = new Exception(String.format("Ignoring class type '%s' at path '%s' when wanting Bool.", val.getClass().getName(), path));
            }
        } else {
            if (required) {
                error = new Exception(String.format("Bool at path '%s' required but not found.", path));
            }
        }

        if (error != null) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        return ret;
    }

    /**
     * Number instances are returned as they are. Strings are parsed, and a parse failure is stored
     * as the error while the default is kept; a missing required key also yields the default,
     * which is null for RequiredNumber.
     */
    private Number numberAtPath(String path, Number defaultValue, Map dict, boolean required) {
        Number ret = defaultValue;
        Object val = dict.get(path);
        Exception error = null;

        if (val != null) {
            if (val instanceof Number) {
                ret = (Number) val;
            } else if (val instanceof String) {
                String text = (String) val;
                try {
                    // Separators follow the device's default locale, so "1,5" parses as 15 under
                    // US rules and 1.5 under German rules. Parsing stops at the first character it
                    // cannot use, so "12abc" yields 12 with no error.
                    ret = NumberFormat.getInstance().parse(text);
                } catch (Exception e) {
                    error = e;
                }
            } else {
                error = new Exception(String.format("Ignoring class type '%s' at path '%s' when wanting Number.", val.getClass().getName(), path));
            }
        } else {
            if (required) {
                error = new Exception(String.format("Number at path '%s' required but not found.", path));
            }
        }

        if (error != null) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        return ret;
    }

    /**
     * Numbers are converted with toString, so an Integer 5 becomes "5" and a Double 2.0 becomes
     * "2.0". Booleans and every other type are rejected.
     */
    private String stringAtPath(String path, String defaultValue, Map dict, boolean required) {
        String ret = defaultValue;
        Object val = dict.get(path);
        Exception error = null;

        if (val != null) {
            if (val instanceof String) {
                ret = (String) val;
            } else if (val instanceof Number) {
                ret = ((Number) val).toString();
            } else {
                error = new Exception(String.format("Ignoring class type '%s' at path '%s' when wanting String.", val.getClass().getName(), path));
            }
        } else {
            if (required) {
                error = new Exception(String.format("String at path '%s' required but not found.", path));
            }
        }

        if (error != null) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        return ret;
    }

    /**
     * Only an ArrayList is accepted; any other List type is logged and replaced by the default.
     * The returned list is the same instance held in the map.
     */
    private ArrayList arrayAtPath(String path, ArrayList defaultValue, Map dict, boolean required) {
        ArrayList ret = defaultValue;
        Object val = dict.get(path);
        Exception error = null;

        if (val != null) {
            if (val instanceof ArrayList) {
                ret = (ArrayList) val;
            } else {
                error = new Exception(String.format("Ignoring class type '%s' at path '%s' when wanting Array.", val.getClass().getName(), path));
            }
        } else {
            if (required) {
                error = new Exception(String.format("Array at path '%s' required but not found.", path));
            }
        }

        if (error != null) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        return ret;
    }


    /**
     * Only Map values are accepted. The map is returned by reference, so changes made by the
     * caller show up in the source dictionary.
     */
    @SuppressWarnings("unchecked")
    private Map dictionaryAtPath(String path, Map defaultValue, Map dict, boolean required) {
        Map ret = defaultValue;
        Object val = dict.get(path);
        Exception error = null;

        if (val != null) {
            if (val instanceof Map) {
                ret = (Map) val;
            } else {
                error = new Exception(String.format("Ignoring class type '%s' at path '%s' when wanting Dictionary.", val.getClass().getName(), path));
            }
        } else {
            if (required) {
                error = new Exception(String.format("Dictionary at path '%s' required but not found.", path));
            }
        }

        if (error != null) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        return ret;
    }

    /**
     * Creates no new object: it fills the supplied default instance in place through its
     * initWithDict, so the caller gets back the same object it passed in.
     */
    @SuppressWarnings("unchecked")
    private <T extends BaseDataObject> T objectAtPath(String path, T defaultValue, Map dict, boolean required) {
        T ret = defaultValue;
        Object val = dict.get(path);
        Exception error = null;

        if (val != null) {
            if (val instanceof Map) {
                ret.initWithDict((Map) val);
            } else {
                error = new Exception(String.format("Ignoring class type '%s' at path '%s' when wanting BaseDataObject.", val.getClass().getName(), path));
            }
        } else {
            if (required) {
                error = new Exception(String.format("BaseDataObject at path '%s' required but not found.", path));
            }
        }

        if (error != null) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        return ret;
    }

    /**
     * Builds a fresh instance of type for each list element and fills it from that element's map.
     * Null elements are skipped, so [a, null, b] produces an array of length 2. A missing key
     * returns null; a required one also logs an error.
     */
    @SuppressWarnings("unchecked")
    private <T extends BaseDataObject> T[] objectArrayAtPath(String path, Class<T> type, Map dict, boolean required) throws IllegalAccessException, InstantiationException {
        T[] ret = null;
        Object val = dict.get(path);
        Exception error = null;

        if (val != null) {
            if (val instanceof ArrayList) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < ((ArrayList) val).size(); i++) {
                    Map obj = (Map)((ArrayList) val).get(i);

                    if (obj != null) {
                        // Needs T to have an accessible no-argument constructor. A failure here is
                        // thrown to RequiredObjectArray rather than recorded in errors.
                        T v = type.newInstance();
                        v.initWithDict(obj);
                        list.add(v);
                    }
                }
                // Copy into an array of the element type so the cast to T[] holds
                ret = (T[]) list.toArray((T[]) Array.newInstance(type, list.size()));
            } else {
                error = new Exception(String.format("Ignoring class type '%s' at path '%s' when wanting BaseDataObject.", val.getClass().getName(), path));
            }
        } else {
            if (required) {
                error = new Exception(String.format("BaseDataObject at path '%s' required but not found.", path));
            }
        }

        if (error != null) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.add(error);
        }

        return ret;
    }

    /**
     * A no-op in the base class. It is the hook that objectAtPath and objectArrayAtPath invoke on
     * child objects.
     */
    public void initWithDict(Map<String, Object> dict) {}

    public Number RequiredNumber(Map dict, String path) {
        return numberAtPath(path, null, dict, true);
    }

    public String RequiredString(Map dict, String path) {
        // Only the required variant passes the value through Utils.RemoveFitzpatrickModifiers.
        // OptionalString returns the raw value.
        return Utils.RemoveFitzpatrickModifiers(stringAtPath(path, null, dict, true));
    }

    public ArrayList RequiredArray(Map dict, String path) {
        return arrayAtPath(path, null, dict, true);
    }

    /**
     * A missing key returns false, the same as an explicit false, so callers can tell the two
     * apart only by checking errors.
     */
    public boolean RequiredBool(Map dict, String path) {
        return boolAtPath(path, false, dict, true);
    }

    public boolean OptionalBool(Map dict, String path, boolean defaultValue) {
        return boolAtPath(path, defaultValue, dict, false);
    }

    public Map RequiredDictionary(Map dict, String path) {
        return dictionaryAtPath(path, null, dict, true);
    }

    public Map OptionalDictionary(Map dict, String path, Map defaultValue) {
        return dictionaryAtPath(path, defaultValue, dict, false);
    }

    public Number OptionalNumber(Map dict, String path, Number defaultValue) {
        return numberAtPath(path, defaultValue, dict, false);
    }

    public String OptionalString(Map dict, String path, String defaultValue)  {
        return stringAtPath(path, defaultValue, dict, false);
    }

    public ArrayList OptionalArray(Map dict, String path, ArrayList defaultValue) {
        return arrayAtPath(path, defaultValue, dict, false);
    }

    public <T extends BaseDataObject> T OptionalObject(Map dict, String path, T defaultValue) {
        return objectAtPath(path, defaultValue, dict, false);
    }

    public <T extends BaseDataObject> T[] RequiredObjectArray(Map dict, String path, Class<T> type) {
        try {
            return objectArrayAtPath(path, type, dict, true);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inspects only the list it is given, not this object's errors. It is true only for a
     * non-null, non-empty list.
     */
    public boolean ReturnSelfOnError(ArrayList returnBlockErrors) {
        return returnBlockErrors != null && returnBlockErrors.size() > 0;
    }
}
