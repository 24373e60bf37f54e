/*
 * Reads and changes device audio settings (balance, DAC digital filter, lock range) on a system
 * service reached by reflection. The constructor reads the service name from a static Context
 * field named REBORN_SERVICE; each getter then calls a no-argument method and each setter a method
 * taking one int, looked up by name on the service object. When the service or a method is
 * missing, the failure is printed, getters return their defaults and setters do nothing.
 */
package com.obmelio;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DAPControl {

    public static final int BALANCE_STATE_ACG = 2;
    public static final int BALANCE_STATE_BALANCED = 1;
    public static final int BALANCE_STATE_OFF = 0;
    public static final int DEFAULT_LOCK_RANGE = 5;
    public static final int DIGITAL_FILTER_STATE_ERROR = -1;
    public static final int DIGITAL_FILTER_STATE_SHARP = 0;
    public static final int DIGITAL_FILTER_STATE_SHORT = 2;
    public static final int DIGITAL_FILTER_STATE_SLOW = 1;
    public static final int LOCK_RANGE_ERROR = -1;
    public static final int MAX_LOCK_RANGE = 15;
    public static final int MIN_LOCK_RANGE = 0;

    /**
     * If the field is missing or unreadable, mRebornService stays null and every call falls back
     * to its default; a null context is not checked.
     */
    public DAPControl(Context context) {
        try {
            Class<Context> clazz = Context.class;
            Field field = clazz.getDeclaredField("REBORN_SERVICE");
            mRebornService = context.getSystemService((String)field.get(null));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on the service's own runtime class, not
     * inherited ones. The target must return an Integer, because a failed cast is not among the
     * caught exceptions.
     */
    private int getMethod(String method_name, int default_value) {
        try {
            if(mRebornService == null) return default_value;
            Method method = mRebornService.getClass().getDeclaredMethod(method_name);
            return (Integer)method.invoke(mRebornService);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return default_value;
    }

    public int getBalanceState() { return getMethod("getBalanceState", BALANCE_STATE_BALANCED); }

    /**
     * On failure this returns DIGITAL_FILTER_STATE_SHARP, not DIGITAL_FILTER_STATE_ERROR.
     */
    public int getDacFilter() {
        return getMethod("getDigitalFilterState", DIGITAL_FILTER_STATE_SHARP);
    }

    /**
     * On failure this returns DEFAULT_LOCK_RANGE (5), not LOCK_RANGE_ERROR.
     */
    public int getLockRange() { return getMethod("getLockRange", DEFAULT_LOCK_RANGE); }

    private void setMethod(String method_name, int value) {
        try {
            if (mRebornService == null) return;
            Class<?>[] cls = {int.class};
            // Matches only a method declared with a primitive int parameter.
            Method method = mRebornService.getClass().getDeclaredMethod(method_name, cls);
            method.invoke(mRebornService, value);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void setBalanceState(int state) { setMethod("setBalanceState", state); }

    public void setDacFilter(int filter) {
        setMethod("setDigitalFilterState", filter);
    }

    /**
     * The value is passed as given, with no check against MIN_LOCK_RANGE or MAX_LOCK_RANGE.
     */
    public void setLockRange(int range) { setMethod("setLockRange", range); }

    /**
     * Changes real settings: the filter to sharp, the lock range to 0 and the balance to off,
     * discarding each read-back value.
     */
    protected void testAllMethods() {
        setDacFilter(DIGITAL_FILTER_STATE_SHARP);
        getDacFilter();
        setLockRange(MIN_LOCK_RANGE);
        getLockRange();
        setBalanceState(BALANCE_STATE_OFF);
        getBalanceState();
    }

    private Object mRebornService;
}
