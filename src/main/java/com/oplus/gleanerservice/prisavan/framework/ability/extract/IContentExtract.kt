/*
 * Base class for extractors that read content for a given component. Subclasses implement
 * startExtract. Its callback receives an Int status, which the companion's EXTRACT_SUCCEED and
 * EXTRACT_FAILED name, and a nullable ArticleContent.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract

import android.content.ComponentName
import android.content.Context

import androidx.annotation.Keep

import java.io.FileNotFoundException
import java.lang.reflect.InvocationTargetException

/**
 * 某一类应用内容有效信息提取
 */
@Keep
abstract class IContentExtract(val context: Context) {

    companion object {
        const val EXTRACT_FAILED = -1
        const val EXTRACT_SUCCEED = 1
    }

    /**
     * 开始提取有效信息
     * callBack         回调
     */
    @Throws(
        FileNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    abstract fun startExtract(
        componentName: ComponentName?,
        extractParam: ExtractParam? = null,
        callBack: ((Int, ArticleContent?) -> Unit)?
    )
}
