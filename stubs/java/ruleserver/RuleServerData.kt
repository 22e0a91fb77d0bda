// The stand-in rule servers' own data: the private half of the app's rule key (its public half is
// the manifest meta-data RULE_HOST_KEY), the scene rules, the extraction rules and the page rules
// they serve.
package ruleserver

import com.google.gson.Gson

object RuleServerData {
    val gson = Gson()

    const val PRIVATE_KEYSET =
        "CJac3P0MEoQCCvcBCj50eXBlLmdvb2dsZWFwaXMuY29tL2dvb2dsZS5jcnlwdG8udGluay5FY2llc0FlYWRIa2RmUHJpdmF0ZUtleRKy" +
            "ARKMARJECgQIAhADEjoSOAowdHlwZS5nb29nbGVhcGlzLmNvbS9nb29nbGUuY3J5cHRvLnRpbmsuQWVzR2NtS2V5EgIQEBgBGAEaIQDv" +
            "Sv0ggbZJeBPgwvo8nzX+ecFUN5u/WSNBHt9xk+2VzCIhAOaump39wJ07kuagjllCfT8N9ASXu1qSDnqqg7aV5XEuGiEAlORUyhI5D17Z" +
            "HQ2rEH5U5NlnXC3Ud/IeUDXvFeL2TjEYAhABGJac3P0MIAE="

    /** Scene rules: appName is "label-package"; ext is the scene's own settings. */
    const val SCENE_RULES = """[
  {"scene": "prisaVan", "appName": "Settings-com.android.settings", "pageName": "Settings",
   "pageControlName": "allPages", "ext": {"listType": 2}},
  {"scene": "prisaVan", "appName": "Browser-com.android.browser", "pageName": "Browser",
   "pageControlName": "allPages", "ext": {"listType": 1, "textType": "webview", "pageType": "post"}},
  {"scene": "prisaVan", "appName": "Shop-com.example.shop", "pageName": "Order",
   "pageControlName": "com.example.shop.OrderActivity", "ext": {"listType": 1, "textType": "native"}},
  {"scene": "prisaVan_sreenshot", "appName": "All-all", "pageName": "", "pageControlName": "allPages",
   "ext": {"screenshotNormal": 1, "screenshotLong": 1, "screenshotArea": 0}},
  {"scene": "TabletSplitWindowSkip", "appName": "All-all", "pageName": "", "pageControlName": "allPages",
   "ext": {"windowNameList": ["PopupWindow", "InputMethod"]}},
  {"scene": "AIFluidCard", "appName": "All-all", "pageName": "", "pageControlName": "allPages",
   "ext": {"packageList": ["com.android.settings"], "activityList": ["AppBrandUI"]}},
  {"scene": "voicePrisaVan", "appName": "Music-com.android.music", "pageName": "Player",
   "pageControlName": "allPages", "ext": {"listType": 1, "handleType": "only_duck"}},
  {"scene": "prisaVan_autoCollect_new", "appName": "Shop-com.example.shop", "pageName": "Order",
   "pageControlName": "com.example.shop.MainActivity", "ext": {"appType": 1, "switchOpen": true,
   "targetActivity": "com.example.shop.OrderActivity", "settingsSubTitleText": [{"version": "16.0", "value": "Orders"}],
   "extractionRule": {"type": 2, "targetView": [{"viewClassName": "android.widget.Button", "textType": 2,
   "starTextPattern": [{"textSelected": "Starred", "textUnSelected": "Star"}]}]}}},
  {"scene": "prisaVan_autoCollect_new", "appName": "Blog-com.example.blog", "pageName": "Post",
   "pageControlName": "com.example.blog.MainActivity", "ext": {"appType": 1, "switchOpen": false}},
  {"scene": "prisaVan_autoCollect_new", "appName": "Pay-com.example.pay", "pageName": "Payment",
   "pageControlName": "com.example.pay.MainActivity", "ext": {"appType": 2, "subType": 1, "switchOpen": true,
   "targetActivity": "com.example.pay.ResultActivity"}},
  {"scene": "prisaVan_autoPayment_tips", "appName": "All-all", "pageName": "", "pageControlName": "allPages",
   "ext": {"settingTitle": "Auto bills", "settingTitle2": "Bills from payments", "title": "Record this bill?",
   "appTitle": "Payment apps", "appSubtitle": "Bills are kept in memory", "sceneTitle": "Payment done",
   "sceneSubtitle": "The bill was recorded"}},
  {"scene": "prisaVan_autoCollect_notification", "appName": "Pay-com.example.pay", "pageName": "Payment",
   "pageControlName": "com.example.pay", "ext": {"ext": "{\"filterRegex\": \"paid|refunded\"}"}},
  {"scene": "prisaVan_payment", "appName": "Pay-com.example.pay", "pageName": "Payment",
   "pageControlName": "com.example.pay.ResultActivity", "ext": "examplepay"},
  {"scene": "prisaVan_ruleExtract", "appName": "Shop-com.example.shop", "pageName": "Order",
   "pageControlName": "com.example.shop.OrderActivity", "ext": {"listType": 1, "extractType": "rule"}},
  {"scene": "prisaVan_fileCollect", "appName": "All-all", "pageName": "", "pageControlName": "allPages",
   "ext": {"activityList": ["com.android.documentsui.files.FilesActivity"]}},
  {"scene": "AIFluidWxAppletList", "appName": "All-all", "pageName": "", "pageControlName": "allPages",
   "ext": [{"name": "Example Shop", "id": "wx0000000000000001", "origId": "gh_000000000001", "disabled": false}]}
]"""

    /** Extraction rules by section (bizName): flashMemory, flashMemory_web, flashMemory_notification; the observe
     * configs by scene: pickupCodeH5Query (the orders of a mini program's page, by its app id). */
    const val EXTRACT_RULES = """[
  {"section": "flashMemory", "appName": "Shop", "packageName": "com.example.shop",
   "activityName": "com.example.shop.OrderActivity", "configVersion": "1.0.0,2.0.0",
   "createTime": "2024-01-01 00:00:00", "updateTime": "2024-06-01 00:00:00",
   "pageRule": "[{\"versions\": [\"1.0.0\"], \"rule\": {\"dataList\": [{\"key\": \"title\", \"attributeType\": \"1\", \"dataType\": \"string\", \"defaultValue\": \"\"}], \"window\": [{\"windowIndex\": 0}], \"viewHierarchy\": [{\"resourceId\": \"text1\", \"dataField\": \"title\"}]}}, {\"versions\": [\"2.0.0\"], \"rule\": {\"dataList\": [{\"key\": \"title\", \"attributeType\": \"1\", \"dataType\": \"string\", \"defaultValue\": \"\"}, {\"key\": \"price\", \"attributeType\": \"1\", \"dataType\": \"string\", \"defaultValue\": \"\", \"extractRegex\": \"([0-9.]+)\"}], \"window\": [{\"windowIndex\": 0}], \"precondition\": [{\"regularPattern\": \"Order.*\"}], \"viewHierarchy\": [{\"resourceId\": \"text1\", \"dataField\": \"title\"}, {\"resourceId\": \"text2\", \"dataField\": \"price\"}], \"classificationRules\": [{\"field\": \"title\", \"name\": \"drinks\", \"regex\": \".*(coffee|tea).*\", \"category\": \"drinks\"}]}}]"},
  {"section": "flashMemory_web", "packageName": "com.example.pay", "activityName": "com.example.pay.WebActivity",
   "configVersion": "1.0.0", "createTime": "2024-01-01 00:00:00", "updateTime": "2024-06-01 00:00:00",
   "pageRule": [{"appVersions": ["1.0.0"], "fieldRules": [
     {"fieldType": "price", "selectors": [".amount"], "required": true},
     {"fieldType": "recipient", "selectors": [".shop"], "required": false}]}]},
  {"section": "flashMemory_notification", "appName": "Pay", "packageName": "com.example.pay",
   "activityName": "com.example.pay", "configVersion": "1.0.0", "pageName": "Payment",
   "createTime": "2024-01-01 00:00:00", "updateTime": "2024-06-01 00:00:00",
   "pageRule": {"appVersions": ["1.0.0"], "precondition": "paid", "expense": "paid", "income": "received",
     "rulePrice": "[0-9]", "rules": [{"price": ["([0-9]+[.][0-9]{2})"], "recipient": ["to (.+)$"]}],
     "appCategoryRule": {"titleRule": "paid", "contentRule": "to", "categoryRules": []}}},
  {"section": "pickupCodeH5Query", "packageName": "com.tencent.mm", "activityName": "wxexample0000001",
   "configVersion": "1", "createTime": "2024-01-01 00:00:00", "updateTime": "2024-06-01 00:00:00",
   "pageRule": "[{\"appId\": \"wxexample0000001\", \"listNodeQuery\": {\"label\": \"li.order\"}, \"codeQuery\": [{\"label\": \".code\"}], \"statusQuery\": [{\"label\": \".status\"}], \"waitTimeQuery\": [{\"label\": \".wait\"}]}]"}
]"""

    /**
     * Page rules (SmartAnalysis) by package and version; each pageRule is what the page-crawl service
     * is handed (com.oplus.favorite.OplusFavoriteHelper: a field names view ids or the page's texts
     * that match {"text": regex}).
     */
    const val PAGE_RULES = """[
  {"appName": "News", "packageName": "com.example.news", "configVersion": "2.1.0",
   "createTime": "2024-06-01T00:00:00Z", "updateTime": "2024-06-01T00:00:00Z",
   "pageRule": [{"scene": "collection/article", "url": {"text": "https://.*"}, "content": {"text": "[^:]*"},
     "extra": {"deep_link": {"text": "newsapp://.*"}}}]},
  {"appName": "Video", "packageName": "com.example.video", "configVersion": "3.0",
   "createTime": "2024-06-01T00:00:00Z", "updateTime": "2024-06-01T00:00:00Z",
   "pageRule": [{"scene": "collection/video", "title": {"text": "Video: .*"}, "url": {"text": "https://.*"},
     "extra": {"deep_link": {"text": "videoapp://.*"}, "videoUrl": {"text": "https://.*"}}}]}
]"""
}
