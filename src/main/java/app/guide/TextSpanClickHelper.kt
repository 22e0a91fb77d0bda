/*
 * Colors every occurrence of one link text inside a TextView and turns touches on it into a click
 * callback. bind sets the normal spans, derives a translucent hover color and installs a touch
 * listener that routes each MotionEvent through onTouchEvent to down, move, up and cancel
 * handlers. These share activeText and clickHandled: a down on the link highlights it, moving off
 * restores the normal spans, and an up on the same text fires onClick once. Every state change
 * rebuilds the TextView text from fullText instead of editing the existing spans.
 */
package app.guide

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * One instance holds touch state for one binding; binding it to a second TextView would share
 * activeText, clickHandled and hoverColor between both.
 */
internal class TextSpanClickHelper {
    // 用于保存当前被点击的文本
    private var activeText: String? = null

    // 禁止重复处理 click 标志
    private var clickHandled = false

    /**
     * A single link target; all occurrences of text in the full string share its color and
     * callback, and onClick receives the matched text.
     */
    data class TextSpanClickConfig(
        val text: String,            // 超链接文本
        val normalColor: Int,        // 正常颜色
        val onClick: (String) -> Unit // 点击回调
    )

    private var hoverColor: Int = 0

    /**
     * 应用 hover 状态的 Span 样式
     */
    private fun applyHoverSpans(textView: TextView, fullText: String, hoverText: String, color: Int) {
        val spannable = SpannableString(fullText).apply {
            var startIndex = 0
            // Scans non-overlapping occurrences, resuming the search at the end of each match:
            // "ab" in "ababab" gets spans 0-2, 2-4 and 4-6.
            while (startIndex < fullText.length) {
                val index = fullText.indexOf(hoverText, startIndex)
                if (index == -1) break
                val endIndex = index + hoverText.length
                setSpan(
                    ForegroundColorSpan(color),
                    index,
                    endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                startIndex = endIndex
            }
        }
        // Assigning a fresh SpannableString drops the earlier normal-color spans, so only the
        // hover color shows while pressed.
        textView.text = spannable
    }

    /**
     * 应用普通状态的 Span 样式
     */
    private fun applyClickSpans(spannable: SpannableString, fullText: String, config: TextSpanClickConfig) {
        var startIndex = 0
        while (startIndex < fullText.length) {
            val index = fullText.indexOf(config.text, startIndex)
            if (index == -1) break
            val endIndex = index + config.text.length
            spannable.setSpan(
                ForegroundColorSpan(config.normalColor),
                index,
                endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            startIndex = endIndex
        }
    }

    /**
     * 查找点击位置对应的配置
     */
    private fun findClickedConfig(
        textView: TextView,
        fullText: String,
        config: TextSpanClickConfig,
        event: MotionEvent
    ): TextSpanClickConfig? {
        // Before the TextView has a layout no touch can match.
        val layout = textView.layout ?: return null

        // 计算点击的偏移量
        val x = event.x - textView.paddingLeft
        val y = event.y - textView.paddingTop
        // Touch coordinates include padding, so it is subtracted before mapping y to a line and x
        // to a character offset within that line.
        val line = layout.getLineForVertical(y.toInt())
        val offset = layout.getOffsetForHorizontal(line, x)

        // 检查是否在目标 text 范围内
        var startIndex = 0
        while (startIndex < fullText.length) {
            val index = fullText.indexOf(config.text, startIndex)
            if (index == -1) break
            val endIndex = index + config.text.length
            // The offset must fall inside one occurrence: for an occurrence at index 4 with length
            // 3, offsets 4, 5 and 6 match.
            if (offset in index until endIndex) return config
            startIndex = endIndex
        }
        return null
    }

    /*** touch Down*/
    private fun onTouchDown(
        textView: TextView,
        fullText: String,
        config: TextSpanClickConfig,
        event: MotionEvent
    ): Boolean {
        // 优先根据点击坐标匹配
        val matchedConfig = findClickedConfig(textView, fullText, config, event)
        // Returning true only when the down lands on the link keeps the rest of the gesture coming
        // to this listener; other touches fall through to the view's default handling.
        if (matchedConfig != null) {
            // 开始高亮，记录当前 activeText
            applyHoverSpans(textView, fullText, matchedConfig.text, hoverColor)
            activeText = matchedConfig.text
            clickHandled = false
            return true
        }
        return false
    }

    /*** touch Move*/
    private fun onTouchMove(
        textView: TextView,
        fullText: String,
        config: TextSpanClickConfig,
        event: MotionEvent
    ): Boolean {
        val matchedConfig = findClickedConfig(textView, fullText, config, event)
        // 命中的文本变化时更新高亮
        if ((matchedConfig?.text != activeText)) {
            if (matchedConfig != null) {
                applyHoverSpans(textView, fullText, matchedConfig.text, hoverColor)
                activeText = matchedConfig.text
            } else {
                resetSpans(textView, fullText, config)
                activeText = null
            }
            return true
        }
        // Keeps consuming moves while a link is highlighted.
        return activeText != null
    }

    /*** touch Up*/
    private fun onTouchUp(
        textView: TextView,
        fullText: String,
        config: TextSpanClickConfig,
        event: MotionEvent
    ): Boolean {
        val matchedConfig = findClickedConfig(textView, fullText, config, event)
        if (matchedConfig != null) {
            // 根据 activeText 调用回调，只调用一次
            if (matchedConfig.text == activeText && !clickHandled) {
                matchedConfig.onClick(matchedConfig.text)
                clickHandled = true
            }
            resetSpans(textView, fullText, config)
            activeText = null
            return true
        } else {
            resetSpans(textView, fullText, config)
            activeText = null
            return false
        }
    }

    /*** touch cancel*/
    private fun cancelTouch(
        textView: TextView,
        fullText: String,
        config: TextSpanClickConfig
    ): Boolean {
        resetSpans(textView, fullText, config)
        activeText = null
        // Cancel also clears clickHandled, so the next gesture starts fresh just as onTouchDown
        // does.
        clickHandled = false
        return false
    }

    private fun onTouchEvent(
        textView: TextView,
        fullText: String,
        config: TextSpanClickConfig,
        event: MotionEvent
    ): Boolean {
        // 触摸状态机处理
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> onTouchDown(textView, fullText, config, event)
            MotionEvent.ACTION_MOVE -> onTouchMove(textView, fullText, config, event)
            MotionEvent.ACTION_UP -> onTouchUp(textView, fullText, config, event)
            MotionEvent.ACTION_CANCEL -> cancelTouch(textView, fullText, config)
            else -> false
        }
    }

    /**
     * Casts the listener's view to TextView, which holds because setTouchListener installs it only
     * on a TextView.
     */
    private fun onTouchSpan(
        fullText: String,
        config: TextSpanClickConfig,
        view: View,
        event: MotionEvent
    ): Boolean {
        // 包裹调用入口
        return onTouchEvent(view as TextView, fullText, config, event)
    }

    private fun withAlpha(color: Int, alpha: Float = 0.3f): Int {
        // The default 0.3 gives an alpha of (0.3 * 255).toInt() = 76, clamped to 0..255.
        return applyAlpha(color, (alpha * 255).toInt().coerceIn(0, 255))
    }

    private fun applyAlpha(color: Int, alpha: Int): Int {
        // Keeps the RGB bits and replaces the top byte: 0xFF2196F3 with alpha 76 becomes
        // 0x4C2196F3.
        return (color and 0x00FFFFFF) or (alpha shl 24)
    }

    /**
     * 恢复高亮之前的 Spans
     */
    private fun resetSpans(textView: TextView, fullText: String, config: TextSpanClickConfig) {
        val spannable = SpannableString(fullText)
        applyClickSpans(spannable, fullText, config)
        textView.text = spannable
    }

    fun bind(textView: TextView, fullText: String, config: TextSpanClickConfig) {
        // The hover color is the normal color made translucent, so it must be set before any touch
        // can highlight.
        hoverColor = withAlpha(config.normalColor)
        val spannable = SpannableString(fullText)
        applyClickSpans(spannable, fullText, config)
        textView.text = spannable
        setTouchListener(textView, fullText, config)
    }

    private fun setTouchListener(textView: TextView, fullText: String, config: TextSpanClickConfig) {
        textView.setOnTouchListener{ view: View, event: MotionEvent ->
            onTouchSpan(fullText,config, view, event)
        }
    }

    companion object
}
