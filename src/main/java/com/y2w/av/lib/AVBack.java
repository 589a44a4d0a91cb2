package com.y2w.av.lib;

/**
 * 整个Av部分所有异步方法的回调
 * <p>
 * 如果是执行失败,那么结果将是 onError(int errorCode) 中的 errorCode
 * 如果成功,那么结果将是 onSuccess(T t) 中的 t
 */
public class AVBack {
    /**
     * 建议统一使用这里的回调,这样回调中的错误参数比较好传递
     *
     * @param <T> 结果类型
     */
    public static abstract class Result<T> {
        /**
         * Called with the result only when the async operation succeeds.
         */
        public abstract void onSuccess(T t);

        /**
         * Receives an AVErrorCode value when the operation fails; the boxed Integer allows null.
         */
        public abstract void onError(Integer errorCode);
    }

    /**
     * 建议统一使用这里回调,对于不需要传递结果参数的类型,使用这个回调可以提高代码可读性
     */
    public static abstract class Callback {
        public abstract void onSuccess();

        public abstract void onError(int errorCode);
    }
}
