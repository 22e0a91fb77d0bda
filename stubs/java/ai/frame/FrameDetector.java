/*
 * Stand-in for the AI unit SDK's detector: the client side of one unit of the AI unit service
 * (com.oplus.aiunit.core.UnitHost here). It makes the slots (the input slot's class is its first
 * type argument, or the one a client sets) and runs a frame: process(in, out) packs the input,
 * process(in, out, package) sends it to the unit unless the package already carries an error.
 */
package ai.frame;

import android.content.Context;
import android.os.Bundle;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.UnitHost;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import error.AiErrorCode;

public abstract class FrameDetector<I extends FrameInputSlot, O extends FrameOutputSlot> implements AiContext {
    protected final Context mContext;
    private final String name;
    private Class<?> inputSlotClass;

    public FrameDetector(Context context, String name) {
        this.mContext = context;
        this.name = name;
        this.inputSlotClass = typeArgument(getClass(), FrameDetector.class);
    }

    /** The class of a subclass's first type argument to {@code base}, or FrameInputSlot. */
    public static Class<?> typeArgument(Class<?> type, Class<?> base) {
        for (Class<?> c = type; c != null && c != base; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == base
                    && ((ParameterizedType) superType).getActualTypeArguments()[0] instanceof Class) {
                return (Class<?>) ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
        }
        return FrameInputSlot.class;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getUnitId() {
        return 0;
    }

    public int[] getFrameSizes() {
        return new int[0];
    }

    public Bundle getExtras() {
        return new Bundle();
    }

    public abstract O createPipeline();

    public void setInputSlotClass(Class<?> inputSlotClass) {
        this.inputSlotClass = inputSlotClass;
    }

    @SuppressWarnings("unchecked")
    public I createInputSlot() {
        try {
            return (I) inputSlotClass.getConstructor(AiContext.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + inputSlotClass, e);
        }
    }

    public O createOutputSlot() {
        return createPipeline();
    }

    public int process(I iSlot, O oSlot) {
        FramePackage framePackage = iSlot.process();
        process(iSlot, oSlot, framePackage);
        return oSlot.getFramePackage().resultCode();
    }

    public void process(I iSlot, FrameOutputSlot oSlot, FramePackage framePackage) {
        if (framePackage.resultCode() != AiErrorCode.kErrorNone.getValue()) {
            oSlot.setFramePackage(framePackage);
            return;
        }
        oSlot.setFramePackage(UnitHost.run(mContext, name, getUnitId(), framePackage, getExtras()));
    }
}
