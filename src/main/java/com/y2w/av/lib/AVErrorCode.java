package com.y2w.av.lib;

/**
 * 统一的Av模块的错误码定义
 */
public class AVErrorCode {
    /**
     * 通用,网络异常
     */
    public static final int EC_NETWORK_ERROR = 101;
    /**
     * 通用,参数异常
     */
    public static final int EC_PARAMETER_ERROR = 103;
    /**
     * 通用,令牌异常
     */
    public static final int EC_TOKEN_ERROR = 105;
    /**
     * 通用,http 500异常
     */
    public static final int EC_HTTP_ERROR_500 = 131;
    /**
     * 通用,未知异常
     */
    public static final int EC_UNKNOWN = 133;
}
