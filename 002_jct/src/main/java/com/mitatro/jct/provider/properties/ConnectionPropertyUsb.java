/*
 * Describes a USB connection by its root folder and checks that the folder is set and present on
 * disk, while the field bus type is always USB.
 */
package com.mitatro.jct.provider.properties;

import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;

import java.io.File;
import java.util.Map;

public class ConnectionPropertyUsb extends AbstractConnectionProperty {
    private File root;

    ConnectionPropertyUsb() {
        // Need no new outside of package
    }

    @Override
    public FieldBusType getFieldBusType() {
        return FieldBusType.USB;
    }

    public File getRoot() {
        return root;
    }

    void setRoot(File root) {
        this.root = root;
    }


    @Override
    public Map<ConnectionType, Boolean> getValidationMap() {
        // root.exists() is called on every validation, so the result follows the file system at
        // that moment and can turn false if the folder disappears after building.
        if (this.connectionType != null && this.root != null && root.exists()) {
            return this.getDefault(true);
        }
        return this.getDefault(false);
    }


    @Override
    public String getValidationMessage() {
        if (this.connectionType == null) {
            return "Connection type not set";
        }
        if (this.root == null) {
            return "Root folder not set (e.g. G:\\)";
        }
        if (!this.root.exists()) {
            return "Root folder does not exit. The given root folder was: " + root.getAbsolutePath();
        }
        //Everything is fine, empty String
        return "";
    }
}
