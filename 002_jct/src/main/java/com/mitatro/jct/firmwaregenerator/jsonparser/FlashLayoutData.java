/*
 * Gson-mapped form of one entry in the flash layout JSON array: a layout name plus its flash
 * addresses as strings, which FlashLayoutParser matches by name and decodes into numbers.
 */
package com.mitatro.jct.firmwaregenerator.jsonparser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlashLayoutData {
    @SerializedName("flashAddresses")
    @Expose
    private List<String> flashAddresses = null;
    @SerializedName("layoutName")
    @Expose
    private String layoutName;

    public List<String> getFlashAddresses() {
        return flashAddresses;
    }
    
    public void setFlashAddresses(List<String> flashAddresses) {
        this.flashAddresses = flashAddresses;
    }
    
    public String getLayoutName() {
        return layoutName;
    }
    
    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }
}
