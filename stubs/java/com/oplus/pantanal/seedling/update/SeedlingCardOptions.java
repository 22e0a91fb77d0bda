/* Stand-in for the card SDK's card options (a Java bean): the page the card shows and how the
 * system presents it. */
package com.oplus.pantanal.seedling.update;

import java.util.Map;

public class SeedlingCardOptions {
    private String pageId;
    private Boolean milestone;
    private Integer grade;
    private Boolean requestShowPanel;
    private Integer remindType;
    private Map<String, Integer> extensibleActionMap;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Boolean getMilestone() {
        return milestone;
    }

    public void setMilestone(Boolean milestone) {
        this.milestone = milestone;
    }

    public Integer getGrade() {
        return grade;
    }

    public void setGrade(Integer grade) {
        this.grade = grade;
    }

    public Boolean getRequestShowPanel() {
        return requestShowPanel;
    }

    public void setRequestShowPanel(Boolean requestShowPanel) {
        this.requestShowPanel = requestShowPanel;
    }

    public Integer getRemindType() {
        return remindType;
    }

    public void setRemindType(Integer remindType) {
        this.remindType = remindType;
    }

    public Map<String, Integer> getExtensibleActionMap() {
        return extensibleActionMap;
    }

    public void setExtensibleActionMap(Map<String, Integer> extensibleActionMap) {
        this.extensibleActionMap = extensibleActionMap;
    }
}
