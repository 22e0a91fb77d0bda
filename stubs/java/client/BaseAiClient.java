/*
 * Stand-in for the AI unit SDK's client base: a client of one unit of the AI unit service
 * (com.oplus.aiunit.core.UnitHost here). execute() runs a task and turns a missing unit or a thrown
 * exception into the task's onFailure; process() sends the input slot's frame to the unit and puts
 * its answer into the output slot.
 */
package client;

import android.content.Context;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.UnitHost;

import ai.frame.AiContext;
import ai.frame.FrameInputSlot;
import ai.frame.FrameOutputSlot;
import android.os.Bundle;
import error.AiErrorCode;

public abstract class BaseAiClient implements AiContext {
    private final Context context;
    private final String unitName;

    public interface Task<T> {
        T run();

        T onFailure(AiErrorCode code, String msg);
    }

    public BaseAiClient(Context context, String unitName) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.unitName = unitName;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getName() {
        return unitName;
    }

    public int[] getBufferSizes() {
        return new int[0];
    }

    public <T> T execute(Task<T> task) {
        if (!UnitHost.supports(unitName)) {
            return task.onFailure(AiErrorCode.kErrorUnitNotSupported, unitName + " is not on this device");
        }
        try {
            return task.run();
        } catch (RuntimeException e) {
            return task.onFailure(AiErrorCode.kErrorProcessFail, String.valueOf(e.getMessage()));
        }
    }

    public int process(FrameInputSlot input, FrameOutputSlot output) {
        FramePackage request = input.process();
        FramePackage answer = request.resultCode() != AiErrorCode.kErrorNone.getValue()
                ? request : UnitHost.run(context, unitName, 0, request, new Bundle());
        output.setFramePackage(answer);
        return answer.resultCode();
    }
}
