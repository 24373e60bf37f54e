/*
 * Reads model features from the platform class android.os.ModelConfig through reflection. If
 * loading or instantiating that class fails, create returns an empty config whose isValid and
 * queries are all false. Each query looks up a no-argument method by name, invokes it, and treats
 * any reflection failure as false. Dual oscillator and int24 offload are not overridden, so they
 * stay false.
 */
package com.obmelio.reborn;

import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import unnamed.nolog;

class RebornModelConfig extends ModelConfig {
    private final static String TAG = RebornModelConfig.class.getSimpleName();
    /**
     * Both fields are null in the empty config built by the no-argument constructor.
     */
    private Class  mClass;
    private Object mObject;

    private RebornModelConfig() {
        nolog.log();
    }

    private RebornModelConfig(Class klass, Object object) {
        nolog.log();

        mClass = klass;
        mObject = object;
    }

    @NonNull
    public static RebornModelConfig create() {
        // 「android.os.ModelConfig」を読み込み
        try {
            Class<?> ModelConfig = Class.forName("android.os.ModelConfig");
            // Needs an accessible no-argument constructor. Otherwise the resulting exception leads
            // to the empty config.
            Object   ModelConfigInstance = ModelConfig.newInstance();

            return new RebornModelConfig(ModelConfig, ModelConfigInstance);
        } catch (ClassNotFoundException ignored) {
            nolog.log();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return new RebornModelConfig();
    }

    @Override
    public boolean isValid() {
        return (null != mClass);
    }

    @Override
    public boolean withSpRegulation() {
        if (null == mClass || null == mObject) {
            return false;
        }
        //  public boolean with_sp_regulation()
        try {
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones; a missing method reads as false.
            Method method = mClass.getDeclaredMethod("with_sp_regulation");
            // The boxed Boolean result is unboxed. An exception thrown inside the method arrives
            // as InvocationTargetException and yields false.
            return (boolean) method.invoke(mObject);
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    @Override
    public boolean withBalanceDetection() {
        if (null == mClass || null == mObject) {
            return false;
        }
        //  public boolean with_balanced_auto_detect_model()
        try {
            Method method = mClass.getDeclaredMethod("with_balanced_auto_detect_model");
            return (boolean) method.invoke(mObject);
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }
}
