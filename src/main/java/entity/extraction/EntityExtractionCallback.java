package entity.extraction;

import org.json.JSONException;

/**
 * 实体抽取返回信息 回调接口
 */
public interface EntityExtractionCallback {
    /**
     * 执行成功
     *
     * @param json 返回的Json文本
     */
    void onSuccess(String json) throws JSONException;

    /**
     * 失败回调
     *
     * @param errorCode 错误码
     * @param errorMsg  错误原因
     */
    void onError(int errorCode, String errorMsg);

}
