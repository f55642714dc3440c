/*
 * Simple XML reads this class when a file does not fit ImportExportSetting.
 */
package com.zentelix.deviceowner.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The same list as ImportExportSetting under the short name older export files carry; read
 * leniently when a file does not match ImportExportSetting.
 */
@Root(name = "f", strict = false)
public class FallbackImportExportSetting {

    /**
     * strict = false skips unknown elements, and required = false leaves the list null when
     * disabledPackages is missing, so callers must handle null.
     */
    @ElementList(name = "disabledPackages", entry = "package", required = false)
    private List<String> disabledPackages;

    public List<String> getDisabledPackages() {
        return disabledPackages;
    }
}
