/*
 * id, exportName and appsList have no setters here, so only a reader that sets fields directly
 * fills them, and appsList stays null when absent. isSelected and isExpand are the two flags the
 * setters change; both start false.
 */
package com.zentelix.deviceowner.models;

import java.util.List;

/**
 * A collection of disabled packages exported to the server.
 */
public class ExportedAppsModel {

    private String id;
    private String exportName;
    private boolean isSelected;
    private boolean isExpand;
    private List<ExportedApp> appsList;

    public static class ExportedApp {
        private String packageName;

        public String getPackageName() {
            return packageName;
        }
    }

    public String getId() {
        return id;
    }

    public String getExportName() {
        return exportName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public List<ExportedApp> getAppsList() {
        return appsList;
    }
}
