/*
 * Holds fixed word, class-name and package-name lists for classifying page text, plus three static
 * predicates that test strings against some of them. shouldFilterByKeywords checks a node's class
 * text first and then its visible text against substring lists and exact-match sets, with a
 * careful flag picking the stricter lists. isPromoText flags short strings that contain a
 * promotional phrase or equal a follow label. isRecallCandidate accepts text that is long enough
 * and sits within the first four fifths of a sequence. All state is static and built once when the
 * class loads, so the methods need no call order.
 */
package app.storage;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every collection here is public, static and final, but final fixes only the reference: the sets
 * and lists stay mutable, and any change made through them is seen by every caller.
 */
public class WordsUtils {
    /**
     * Collected into a HashSet, so lookup is whole-string equality and an entry written more than
     * once is stored once. Entries range from single characters to multi-character phrases, so a
     * caller must split text into the same units before testing membership.
     */
    public static final Set<String> stopWords = Stream.of("\u3001", "\u3002", "\u3008", "\u3009", "\u300a",
            "\u300b", "\u4e00\u4e2a", "\u4e00\u4e9b", "\u4e00\u4f55", "\u4e00\u5207", "\u4e00\u5219",
            "\u4e00\u65b9\u9762", "\u4e00\u65e6", "\u4e00\u6765", "\u4e00\u6837", "\u4e00\u79cd", "\u4e00\u822c",
            "\u4e00\u822c", "\u4e00\u8f6c\u773c", "\u4e07\u4e00", "\u4e0a\u4e0b", "\u4e0d\u4ec5", "\u4e0d\u4f46",
            "\u4e0d\u5149", "\u4e0d\u5355", "\u4e0d\u53ea", "\u4e0d\u5916\u4e4e", "\u4e0d\u5982", "\u4e0d\u59a8",
            "\u4e0d\u5c3d", "\u4e0d\u5c3d\u7136", "\u4e0d\u5f97", "\u4e0d\u6015", "\u4e0d\u60df", "\u4e0d\u6210",
            "\u4e0d\u62d8", "\u4e0d\u6599", "\u4e0d\u662f", "\u4e0d\u6bd4", "\u4e0d\u7136", "\u4e0d\u7279",
            "\u4e0d\u72ec", "\u4e0d\u7ba1", "\u4e0d\u81f3\u4e8e", "\u4e0d\u82e5", "\u4e0d\u8bba", "\u4e0d\u8fc7",
            "\u4e0d\u95ee", "\u4e0e", "\u4e0e\u5176", "\u4e0e\u5176\u8bf4", "\u4e0e\u5426", "\u4e0e\u6b64\u540c\u65f6",
            "\u4e14", "\u4e14\u4e0d\u8bf4", "\u4e14\u8bf4", "\u4e24\u8005", "\u4e2a\u522b", "\u4e2d", "\u4e34",
            "\u4e3a\u4e86", "\u4e3a\u4ec0\u4e48", "\u4e3a\u4f55", "\u4e3a\u6b62", "\u4e3a\u6b64", "\u4e3a\u7740",
            "\u4e43", "\u4e43\u81f3", "\u4e43\u81f3\u4e8e", "\u4e48", "\u4e4b", "\u4e4b\u4e00", "\u4e4b\u6240\u4ee5",
            "\u4e4b\u7c7b", "\u4e4c\u4e4e", "\u4e4e", "\u4e58", "\u4e5f", "\u4e5f\u597d", "\u4e5f\u7f62", "\u4e86",
            "\u4e8c\u6765", "\u4e8e\u662f", "\u4e8e\u662f\u4e4e", "\u4e91\u4e91", "\u4e91\u5c14", "\u4e9b", "\u4ea6",
            "\u4eba", "\u4eba\u4eec", "\u4eba\u5bb6", "\u4ec0", "\u4ec0\u4e48", "\u4ec0\u4e48\u6837", "\u4eca",
            "\u4ecb\u4e8e", "\u4ecd", "\u4ecd\u65e7", "\u4ece", "\u4ece\u6b64", "\u4ece\u800c", "\u4ed6\u4eba",
            "\u4ed6\u4eec", "\u4ed6\u4eec\u4eec", "\u4ee5", "\u4ee5\u4e0a", "\u4ee5\u4e3a", "\u4ee5\u4fbf",
            "\u4ee5\u514d", "\u4ee5\u53ca", "\u4ee5\u6545", "\u4ee5\u671f", "\u4ee5\u6765", "\u4ee5\u81f3",
            "\u4ee5\u81f3\u4e8e", "\u4ee5\u81f4", "\u4efb\u4f55", "\u4efb\u51ed", "\u4f1a", "\u4f3c\u7684", "\u4f46",
            "\u4f46\u51e1", "\u4f46\u662f", "\u4f55", "\u4f55\u4ee5", "\u4f55\u51b5", "\u4f55\u5904", "\u4f55\u65f6",
            "\u4f59\u5916", "\u4f5c\u4e3a", "\u4f60\u4eec", "\u4f7f", "\u4f7f\u5f97", "\u4f8b\u5982", "\u4f9d",
            "\u4f9d\u636e", "\u4f9d\u7167", "\u4fbf\u4e8e", "\u4ffa", "\u4ffa\u4eec", "\u5018", "\u5018\u4f7f",
            "\u5018\u6216", "\u5018\u7136", "\u5018\u82e5", "\u501f", "\u501f\u50a5\u7136", "\u5047\u4f7f",
            "\u5047\u5982", "\u5047\u82e5", "\u505a", "\u50cf", "\u513f", "\u5148\u4e0d\u5148", "\u5149",
            "\u5149\u662f", "\u5168\u4f53", "\u5168\u90e8", "\u516e", "\u5171", "\u5173\u4e8e",
            "\u5173\u4e8e\u5177\u4f53\u5730\u8bf4", "\u5176", "\u5176\u4e00", "\u5176\u4e2d", "\u5176\u4e8c",
            "\u5176\u4ed6", "\u5176\u4f59", "\u5176\u5b83", "\u5176\u6b21", "\u5177\u4f53\u5730\u8bf4",
            "\u5177\u4f53\u8bf4\u6765", "\u517c\u4e4b", "\u5185", "\u518d", "\u518d\u5176\u6b21", "\u518d\u5219",
            "\u518d\u6709", "\u518d\u8005", "\u518d\u8005\u8bf4", "\u518d\u8bf4", "\u5192", "\u51b2", "\u51b5\u4e14",
            "\u51e0", "\u51e0\u65f6", "\u51e1", "\u51e1\u662f", "\u51ed", "\u51ed\u501f", "\u51fa\u4e8e",
            "\u51fa\u6765", "\u5206", "\u5206\u522b", "\u5219", "\u5219\u751a", "\u522b", "\u522b\u4eba",
            "\u522b\u5904", "\u522b\u662f", "\u522b\u7684", "\u522b\u7ba1", "\u522b\u8bf4", "\u5230", "\u524d\u540e",
            "\u524d\u6b64", "\u524d\u8005", "\u52a0\u4e4b", "\u52a0\u4ee5", "\u533a", "\u5373", "\u5373\u4ee4",
            "\u5373\u4f7f", "\u5373\u4fbf", "\u5373\u5982", "\u5373\u6216", "\u5373\u82e5", "\u5374", "\u53bb",
            "\u53c8", "\u53c8\u53ca", "\u53ca", "\u53ca\u5176", "\u53ca\u81f3", "\u53cd\u4e4b", "\u53cd\u800c",
            "\u53cd\u8fc7\u6765", "\u53cd\u8fc7\u6765\u8bf4", "\u53d7\u5230", "\u53e6", "\u53e6\u4e00\u65b9\u9762",
            "\u53e6\u5916", "\u53e6\u6089", "\u53ea", "\u53ea\u5f53", "\u53ea\u6015", "\u53ea\u662f", "\u53ea\u6709",
            "\u53ea\u6d88", "\u53ea\u8981", "\u53ea\u9650", "\u53eb", "\u53ee\u549a", "\u53ef", "\u53ef\u4ee5",
            "\u53ef\u662f", "\u53ef\u89c1", "\u5404", "\u5404\u4e2a", "\u5404\u4f4d", "\u5404\u79cd", "\u5404\u81ea",
            "\u540c", "\u540c\u65f6", "\u540e", "\u540e\u8005", "\u5411", "\u5411\u4f7f", "\u5411\u7740", "\u5413",
            "\u5417", "\u5426\u5219", "\u5427", "\u5427\u54d2", "\u542b", "\u5431", "\u5440", "\u5443", "\u5455",
            "\u5457", "\u545c", "\u545c\u547c", "\u5462", "\u5475", "\u5475\u5475", "\u5478", "\u547c\u54e7", "\u548b",
            "\u548c", "\u549a", "\u54a6", "\u54a7", "\u54b1", "\u54b1\u4eec", "\u54b3", "\u54c7", "\u54c8",
            "\u54c8\u54c8", "\u54c9", "\u54ce", "\u54ce\u5440", "\u54ce\u54df", "\u54d7", "\u54df", "\u54e6", "\u54e9",
            "\u54ea", "\u54ea\u4e2a", "\u54ea\u4e9b", "\u54ea\u513f", "\u54ea\u5929", "\u54ea\u5e74", "\u54ea\u6015",
            "\u54ea\u6837", "\u54ea\u8fb9", "\u54ea\u91cc", "\u54fc", "\u54fc\u5537", "\u5509", "\u552f\u6709",
            "\u554a", "\u5550", "\u5565", "\u5566", "\u556a\u8fbe", "\u5577\u5f53", "\u5582", "\u558f", "\u5594\u5537",
            "\u55bd", "\u55e1", "\u55e1\u55e1", "\u55ec", "\u55ef", "\u55f3", "\u560e", "\u560e\u767b", "\u5618",
            "\u561b", "\u563b", "\u563f", "\u563f\u563f", "\u56e0", "\u56e0\u4e3a", "\u56e0\u4e86", "\u56e0\u6b64",
            "\u56e0\u7740", "\u56e0\u800c", "\u56fa\u7136", "\u5728", "\u5728\u4e0b", "\u5728\u4e8e", "\u5730",
            "\u57fa\u4e8e", "\u5904\u5728", "\u591a", "\u591a\u4e48", "\u591a\u5c11", "\u5927", "\u5927\u5bb6",
            "\u5979", "\u5979\u4eec", "\u597d", "\u5982", "\u5982\u4e0a", "\u5982\u4e0a\u6240\u8ff0", "\u5982\u4e0b",
            "\u5982\u4f55", "\u5982\u5176", "\u5982\u540c", "\u5982\u662f", "\u5982\u679c", "\u5982\u6b64",
            "\u5982\u82e5", "\u59cb\u800c", "\u5b70\u6599", "\u5b70\u77e5", "\u5b81", "\u5b81\u53ef", "\u5b81\u613f",
            "\u5b81\u80af", "\u5b83", "\u5b83\u4eec", "\u5bf9", "\u5bf9\u4e8e", "\u5bf9\u5f85", "\u5bf9\u65b9",
            "\u5bf9\u6bd4", "\u5c06", "\u5c0f", "\u5c14", "\u5c14\u540e", "\u5c14\u5c14", "\u5c1a\u4e14", "\u5c31",
            "\u5c31\u662f", "\u5c31\u662f\u4e86", "\u5c31\u662f\u8bf4", "\u5c31\u7b97", "\u5c31\u8981", "\u5c3d",
            "\u5c3d\u7ba1", "\u5c3d\u7ba1\u5982\u6b64", "\u5c82\u4f46", "\u5df1", "\u5df2", "\u5df2\u77e3", "\u5df4",
            "\u5df4\u5df4", "\u5e74", "\u5e76", "\u5e76\u4e14", "\u5eb6\u4e4e", "\u5eb6\u51e0", "\u5f00\u5916",
            "\u5f00\u59cb", "\u5f52", "\u5f52\u9f50", "\u5f53", "\u5f53\u5730", "\u5f53\u7136", "\u5f53\u7740",
            "\u5f7c", "\u5f7c\u65f6", "\u5f7c\u6b64", "\u5f80", "\u5f85", "\u5f88", "\u5f97", "\u5f97\u4e86", "\u600e",
            "\u600e\u4e48", "\u600e\u4e48\u529e", "\u600e\u4e48\u6837", "\u600e\u5948", "\u600e\u6837", "\u603b\u4e4b",
            "\u603b\u7684\u6765\u770b", "\u603b\u7684\u6765\u8bf4", "\u603b\u7684\u8bf4\u6765",
            "\u603b\u800c\u8a00\u4e4b", "\u6070\u6070\u76f8\u53cd", "\u60a8", "\u60df\u5176", "\u6162\u8bf4", "\u6211",
            "\u6211\u4eec", "\u6216", "\u6216\u5219", "\u6216\u662f", "\u6216\u66f0", "\u6216\u8005", "\u622a\u81f3",
            "\u6240", "\u6240\u4ee5", "\u6240\u5728", "\u6240\u5e78", "\u6240\u6709", "\u624d", "\u624d\u80fd",
            "\u6253", "\u6253\u4ece", "\u628a", "\u6291\u6216", "\u62ff", "\u6309", "\u6309\u7167",
            "\u6362\u53e5\u8bdd\u8bf4", "\u6362\u8a00\u4e4b", "\u636e", "\u636e\u6b64", "\u63a5\u7740", "\u6545",
            "\u6545\u6b64", "\u6545\u800c", "\u65c1\u4eba", "\u65e0", "\u65e0\u5b81", "\u65e0\u8bba", "\u65e2",
            "\u65e2\u5f80", "\u65e2\u662f", "\u65e2\u7136", "\u65e5", "\u65f6", "\u65f6\u5019", "\u662f",
            "\u662f\u4ee5", "\u662f\u7684", "\u66f4", "\u66fe", "\u66ff", "\u66ff\u4ee3", "\u6700", "\u6708", "\u6709",
            "\u6709\u4e9b", "\u6709\u5173", "\u6709\u53ca", "\u6709\u65f6", "\u6709\u7684", "\u671b", "\u671d",
            "\u671d\u7740", "\u672c", "\u672c\u4eba", "\u672c\u5730", "\u672c\u7740", "\u672c\u8eab", "\u6765",
            "\u6765\u7740", "\u6765\u81ea", "\u6765\u8bf4", "\u6781\u4e86", "\u679c\u7136", "\u679c\u771f", "\u67d0",
            "\u67d0\u4e2a", "\u67d0\u4e9b", "\u67d0\u67d0", "\u6839\u636e", "\u6b24", "\u6b63\u503c", "\u6b63\u5982",
            "\u6b63\u5de7", "\u6b63\u662f", "\u6b64", "\u6b64\u5730", "\u6b64\u5904", "\u6b64\u5916", "\u6b64\u65f6",
            "\u6b64\u6b21", "\u6b64\u95f4", "\u6bcb\u5b81", "\u6bcf", "\u6bcf\u5f53", "\u6bd4", "\u6bd4\u53ca",
            "\u6bd4\u5982", "\u6bd4\u65b9", "\u6ca1\u5948\u4f55", "\u6cbf", "\u6cbf\u7740", "\u6f2b\u8bf4", "\u70b9",
            "\u7109", "\u7136\u5219", "\u7136\u540e", "\u7136\u800c", "\u7167", "\u7167\u7740", "\u72b9\u4e14",
            "\u72b9\u81ea", "\u751a\u4e14", "\u751a\u4e48", "\u751a\u6216", "\u751a\u800c", "\u751a\u81f3",
            "\u751a\u81f3\u4e8e", "\u7528", "\u7528\u6765", "\u7531", "\u7531\u4e8e", "\u7531\u662f", "\u7531\u6b64",
            "\u7531\u6b64\u53ef\u89c1", "\u7684", "\u7684\u786e", "\u7684\u8bdd", "\u76f4\u5230",
            "\u76f8\u5bf9\u800c\u8a00", "\u7701\u5f97", "\u770b", "\u7728\u773c", "\u7740", "\u7740\u5462", "\u77e3",
            "\u77e3\u4e4e", "\u77e3\u54c9", "\u79bb", "\u79d2", "\u79f0", "\u7adf\u800c", "\u7b2c", "\u7b49",
            "\u7b49\u5230", "\u7b49\u7b49", "\u7b80\u8a00\u4e4b", "\u7ba1", "\u7c7b\u5982", "\u7d27\u63a5\u7740",
            "\u7eb5", "\u7eb5\u4ee4", "\u7eb5\u4f7f", "\u7eb5\u7136", "\u7ecf", "\u7ecf\u8fc7", "\u7ed3\u679c",
            "\u7ed9", "\u7ee7\u4e4b", "\u7ee7\u540e", "\u7ee7\u800c", "\u7efc\u4e0a\u6240\u8ff0", "\u7f62\u4e86",
            "\u8005", "\u800c", "\u800c\u4e14", "\u800c\u51b5", "\u800c\u540e", "\u800c\u5916", "\u800c\u5df2",
            "\u800c\u662f", "\u800c\u8a00", "\u80fd", "\u80fd\u5426", "\u817e", "\u81ea", "\u81ea\u4e2a\u513f",
            "\u81ea\u4ece", "\u81ea\u5404\u513f", "\u81ea\u540e", "\u81ea\u5bb6", "\u81ea\u5df1", "\u81ea\u6253",
            "\u81ea\u8eab", "\u81f3", "\u81f3\u4e8e", "\u81f3\u4eca", "\u81f3\u82e5", "\u81f4", "\u822c\u7684",
            "\u82e5", "\u82e5\u592b", "\u82e5\u662f", "\u82e5\u679c", "\u82e5\u975e", "\u83ab\u4e0d\u7136",
            "\u83ab\u5982", "\u83ab\u82e5", "\u867d", "\u867d\u5219", "\u867d\u7136", "\u867d\u8bf4", "\u88ab",
            "\u8981", "\u8981\u4e0d", "\u8981\u4e0d\u662f", "\u8981\u4e0d\u7136", "\u8981\u4e48", "\u8981\u662f",
            "\u8b6c\u55bb", "\u8b6c\u5982", "\u8ba9", "\u8bb8\u591a", "\u8bba", "\u8bbe\u4f7f", "\u8bbe\u6216",
            "\u8bbe\u82e5", "\u8bda\u5982", "\u8bda\u7136", "\u8be5", "\u8bf4", "\u8bf4\u6765", "\u8bf7", "\u8bf8",
            "\u8bf8\u4f4d", "\u8bf8\u5982", "\u8c01", "\u8c01\u4eba", "\u8c01\u6599", "\u8c01\u77e5", "\u8d3c\u6b7b",
            "\u8d56\u4ee5", "\u8d76", "\u8d77", "\u8d77\u89c1", "\u8d81", "\u8d81\u7740", "\u8d8a\u662f", "\u8ddd",
            "\u8ddf", "\u8f83", "\u8f83\u4e4b", "\u8fb9", "\u8fc7", "\u8fd8", "\u8fd8\u662f", "\u8fd8\u6709",
            "\u8fd8\u8981", "\u8fd9", "\u8fd9\u4e00\u6765", "\u8fd9\u4e2a", "\u8fd9\u4e48", "\u8fd9\u4e48\u4e9b",
            "\u8fd9\u4e48\u6837", "\u8fd9\u4e48\u70b9\u513f", "\u8fd9\u4e9b", "\u8fd9\u4f1a\u513f", "\u8fd9\u513f",
            "\u8fd9\u5c31\u662f\u8bf4", "\u8fd9\u65f6", "\u8fd9\u6837", "\u8fd9\u6b21", "\u8fd9\u822c", "\u8fd9\u8fb9",
            "\u8fd9\u91cc", "\u8fdb\u800c", "\u8fde", "\u8fde\u540c", "\u9010\u6b65", "\u901a\u8fc7", "\u9075\u5faa",
            "\u9075\u7167", "\u90a3", "\u90a3\u4e2a", "\u90a3\u4e48", "\u90a3\u4e48\u4e9b", "\u90a3\u4e48\u6837",
            "\u90a3\u4e9b", "\u90a3\u4f1a\u513f", "\u90a3\u513f", "\u90a3\u65f6", "\u90a3\u6837", "\u90a3\u822c",
            "\u90a3\u8fb9", "\u90a3\u91cc", "\u90fd", "\u9119\u4eba", "\u9274\u4e8e", "\u9488\u5bf9", "\u963f",
            "\u9664", "\u9664\u4e86", "\u9664\u5916", "\u9664\u5f00", "\u9664\u6b64\u4e4b\u5916", "\u9664\u975e",
            "\u968f", "\u968f\u540e", "\u968f\u65f6", "\u968f\u7740", "\u96be\u9053\u8bf4", "\u96f6", "\u975e",
            "\u975e\u4f46", "\u975e\u5f92", "\u975e\u7279", "\u975e\u72ec", "\u9760", "\u987a", "\u987a\u7740",
            "\u9996\u5148", "\ufe3f", "\uff01", "\uff03", "\uff04", "\uff05", "\uff06", "\uff08", "\uff09", "\uff0a",
            "\uff0b", "\uff0c", "\uff1a", "\uff1b", "\uff1c", "\uff1e", "\uff1f", "\uff20", "\uff3b", "\uff3d",
            "\uff5b", "\uff5c", "\uff5d", "\uff5e", "\uffe5")
            .collect(Collectors.toCollection(HashSet::new));
    /**
     * Matched by substring in isPromoText, so text containing any of these phrases counts. That
     * only happens when the whole text is under 20 characters, which keeps long paragraphs that
     * merely quote a phrase from being flagged.
     */
    public final static HashSet<String> promoWords = Stream.of("此为临时链接，仅用于预览", "浏览器打开", "觉得好看，请点这里", "微信扫一扫", "关注该公众号", "相关推荐", "阅读原文", "点击下方",
            "点上方", "点下方", "点击上方", "点击这行", "长按下图", "侵删", "如有侵权", "【在看】", "戳在看", "点个在看", "图片来源", "二维码识别", "人关注了", "往期精选", "长按添加订阅", "星标", "阅读大约需要",
            "喜欢就分享", "正在请求中", "人赞同了该回答", "喜欢这篇文章", "科普中国", "版权图库", "图库版权图片", "关注ta的人也关注",
            "确认删除", "将删除当前评论,不可恢复噢", "收录于", "发表于").collect(Collectors.toCollection(HashSet::new));
    /**
     * Unlike promoWords, these are matched exactly after trimming, so a bare label such as " 关注 "
     * matches but a longer line that starts with the same word does not.
     */
    public final static HashSet<String> followWords = Stream.of("关注", "已关注", "直播中", "广告").collect(Collectors.toCollection(HashSet::new));

    /**
     * Used when careful is false. Keys are matched as case-sensitive substrings of the class text,
     * so short keys like "time" or "other" also hit longer class names such as "datetime" or
     * "mother-box".
     */
    public final static ArrayList<String> filterClassKeys = Stream.of("video", "vjs-", "comment", "discuss", "weui", "other", "recommend", "author",
            "footer", "image", "search", "profile_meta_value", "relate", "publisher", "profile_meta_label", "time", "article-fund", "tts_text_hint",
            "authentication", "s-btn", "readMoreBtn", "readMoreText", "open_fold_text", "bbs-user-", "UserLine-", "art-rec-news", "ZuBnI u-bfbf",
            "uc-native-ad", "mdakE commentText", "QPR8r", "jeHDn uc-nf-fontsize-change-dom", "daily-guess",
            "backFlowBtn", "yidian-ip", "article-tag__error-tips", "user-action user-action-new", "reward-props__top", "motif-media__",
            "ctt ellipsis-3r", "rec-box__info", "gif-play", "underline_share_profile_meta")
            .collect(Collectors.toCollection(ArrayList::new));
    /**
     * Used when careful is true. It is not a superset of filterClassKeys: "image" and several long
     * site-specific keys appear only in the default list, while "interaction_area",
     * "img_swiper_area", "_area_extra" and the menu keys appear only here.
     */
    public final static ArrayList<String> strictClassKeys = Stream.of("video", "vjs-", "comment", "discuss", "weui", "other", "recommend", "author",
            "interaction_area", "footer", "search", "profile_meta_value", "relate", "publisher", "profile_meta_label", "img_swiper_area", "time", "article-fund", "tts_text_hint",
            "authentication", "s-btn", "_area_extra", "menu_options_bar", "menu_options_tail", "wx_stream_article_slide_tip_text",
            "readMoreBtn", "readMoreText", "gif-play", "underline_share_profile_meta")
            .collect(Collectors.toCollection(ArrayList::new));
    /**
     * Compared with List.contains on the trimmed class text, so the whole class string must equal
     * an entry: "share" matches, "share-btn" does not. "publishTime" is caught here, not by
     * "time", because substring matching is case-sensitive.
     */
    public final static ArrayList<String> titleClassKeys = Stream.of("motif-ctt", "ctt", "n-title element", "n-publisher", "card__info__title",
            "card__info__digest", "share", "duration", "publishTime")
            .collect(Collectors.toCollection(ArrayList::new));
    /**
     * Substring-matched against the node's text rather than its class; strictSourceKeys holds
     * these same keys plus "content_read_num".
     */
    public final static ArrayList<String> sourceKeys = Stream.of("hot-container", "author", "recommendWrap", "footer", "uc-nf",
            "authorNameBadge", "source_name", "js_tags_preview_toast", "js_ip_wording")
            .collect(Collectors.toCollection(ArrayList::new));
    public final static ArrayList<String> strictSourceKeys = Stream.of("hot-container", "author", "recommendWrap", "footer",
            "content_read_num", "uc-nf", "authorNameBadge", "source_name", "js_tags_preview_toast", "js_ip_wording")
            .collect(Collectors.toCollection(ArrayList::new));
    /**
     * Checked last and only against the trimmed text, by exact equality, so a short key like "ad"
     * matches only the text "ad" and not any word containing it.
     */
    public final static HashSet<String> exactSourceKeys = Stream.of("ad", "n-publisher", "articleDateAndSource", "tts_text_hint", "articlePushFeedback")
            .collect(Collectors.toCollection(HashSet::new));

    /**
     * Membership is exact and case-sensitive, so a tag name given in another case is not a member.
     */
    public final static HashSet<String> blockedTags = Stream.of("noscript").collect(Collectors.toCollection(HashSet::new));
    /**
     * An ArrayList, so contains scans linearly and compares whole strings with equals.
     */
    public final static ArrayList<String> ignoredTitles = Stream.of("title", "腾讯新闻", "网易新闻-Android", "财经新闻", "一点资讯 -", "新浪新闻", "烽火模板", "帖子详情", "详情页", "知乎 - 知乎", "今日头条")
            .collect(Collectors.toCollection(ArrayList::new));
    /**
     * Three package groups kept in separate sets so a caller can branch per group. Membership
     * needs the full package name: the entry in liteSearchPackages extends a name in
     * govAndNewsPackages, yet exact matching keeps the two apart.
     */
    public final static HashSet<String> govAndNewsPackages = Stream.of("com.gov.cn", "com.theotino.chinadaily", "com.baidu.searchbox")
            .collect(Collectors.toCollection(HashSet::new));
    public final static HashSet<String> financePackages = Stream.of("com.xueqiu.android", "com.caing.news", "cn.com.sina.finance")
            .collect(Collectors.toCollection(HashSet::new));
    public final static HashSet<String> liteSearchPackages = Stream.of("com.baidu.searchbox.lite")
            .collect(Collectors.toCollection(HashSet::new));
    /**
     * Lists rather than sets, so a caller can iterate them in the order given.
     */
    public final static List<String> titleKeys = Stream.of("title").collect(Collectors.toCollection(ArrayList::new));
    public final static List<String> contentKeys = Stream.of("content", "feature").collect(Collectors.toCollection(ArrayList::new));
    /**
     * Holds the same two phrases that end promoWords, kept as a separate set for exact-match
     * checks.
     */
    public final static HashSet<String> reprintSourceWords = Stream.of("收录于", "发表于").collect(Collectors.toCollection(HashSet::new));

    /**
     * Returns true at the first class or text rule that matches, so the class text always takes
     * precedence over the text. Example: classText "ctt" misses every filterClassKeys entry, since
     * "ctt ellipsis-3r" is not inside it, but then equals a titleClassKeys entry and returns true.
     */
    public static boolean shouldFilterByKeywords(String classText, String text, boolean careful) {
        // TextUtils.isEmpty treats null like "", so either argument may be null and just skips its
        // block.
        if (!TextUtils.isEmpty(classText)) {
            // The careful flag only swaps which list is scanned; titleClassKeys below is checked
            // the same way in both modes.
            for (String item : (careful ? strictClassKeys : filterClassKeys)) {
                if (classText.contains(item)) {
                    Log.d("WordsUtils_filter", "item = " + item);
                    return true;
                }
            }
            // Reached only when no substring key matched; trim lets padded class strings such as "
            // share " still match exactly.
            if (titleClassKeys.contains(classText.trim())) {
                return true;
            }
        }
        // Reached when the class text is empty or matched nothing, so the text gets its own check.
        if (!TextUtils.isEmpty(text)) {
            // Both source lists are scanned by substring, e.g. any text containing "footer"
            // returns true.
            for (String item : (careful ? strictSourceKeys : sourceKeys)) {
                if (text.contains(item)) {
                    Log.d("WordsUtils_filter", "item = " + item);
                    return true;
                }
            }
            // Returns the exact-match result directly, so non-empty text that misses both checks
            // ends the method with false here rather than at the final return.
            return exactSourceKeys.contains(text.trim());
        }
        // Reached only when the text is null or empty and the class text, if any, matched nothing.
        return false;
    }

    /**
     * Needs non-empty text shorter than 20 characters, then either a promoWords substring or an
     * exact followWords match after trimming.
     */
    public static boolean isPromoText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Length counts UTF-16 code units, one per common CJK character, so a 19-character line is
        // still tested and a 20-character one is rejected at once.
        if (text.length() >= 20) {
            return false;
        }
        // HashSet iteration order is unspecified, but any hit returns true at once, so the order
        // never changes the result.
        for (String item : promoWords) {
            if (text.contains(item)) {
                return true;
            }
        }
        // Example: " 关注 " trims to a followWords entry and returns true, while "关注我们" contains no
        // promoWords phrase and equals no follow label, so it returns false.
        return followWords.contains(text.trim());
    }

    /**
     * Accepts text only if it is non-empty, at least 30 characters long, and its index does not
     * pass (int)(count * 0.8f); the record flag affects logging alone.
     */
    public static boolean isRecallCandidate(String text, int index, int count, boolean record) {
        // Logs the raw length before any check, so empty strings are logged too when record is
        // true; null is skipped to avoid calling length on it.
        if (record && text != null) {
            Log.d("WordsUtils_recall", "origin len = " + text.length() + ", text = " + text);
        }
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Text of exactly 30 characters passes; 29 fails.
        if (text.length() < 30) {
            return false;
        }
        // The cast truncates the limit toward zero. With count 10 the limit is 8, so index 8
        // passes and 9 fails; with count 7 it is (int) 5.6 = 5. With count 0 only index 0 or a
        // negative index passes.
        if (index > (int) (count * 0.8f)) {
            return false;
        }
        // Logged for every accepted text whether or not record is set.
        Log.d("WordsUtils_recall", "recall");
        return true;
    }
}
