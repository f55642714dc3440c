/*
 * Simple XML maps the list to a disabledPackages element holding one package entry per name.
 */
package com.zentelix.deviceowner.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The exported disabled-package list, written and read with Simple XML.
 */
@Root(name = "importExportSetting")
public class ImportExportSetting {

    /**
     * Required and strict by default, so a file without this element fails to read, and the
     * lenient fallback class is then tried.
     */
    @ElementList(name = "disabledPackages", entry = "package")
    private List<String> disabledPackages;

    public List<String> getDisabledPackages() {
        return disabledPackages;
    }

    public void setDisabledPackages(List<String> disabledPackages) {
        this.disabledPackages = disabledPackages;
    }
}
