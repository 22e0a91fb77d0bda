package com.oplus.utrace.sdk

/**
 * 日志上传监听（[IULogger.upload] 的参数）
 */
interface IUploadListener
