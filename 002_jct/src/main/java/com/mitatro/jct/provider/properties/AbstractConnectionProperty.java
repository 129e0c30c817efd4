package com.mitatro.jct.provider.properties;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.enums.ConnectionType;
import com.mitatro.jct.provider.enums.FieldBusType;

import java.util.HashMap;
import java.util.Map;

/**
 * The abstract implementation of a connection property.
 */
public abstract class AbstractConnectionProperty {

    /**
     * The empty validation message, if it is valid.
     */
    protected static final String EMPTY_VALIDATION_MESSAGE = "";

    /**
     * The connection type.
     */
    protected ConnectionType connectionType;

    /**
     * Set the connection type.
     *
     * @param connectionType
     *            with this method the connection type can be set.
     */
    public void setConnectionType(final ConnectionType connectionType) {
        // This does not check for null. The shown subclasses report a null connection type as
        // invalid when they validate.
        this.connectionType = connectionType;
    }

    /**
     * Returns the connection type.
     *
     * @return the connection type.
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Returns the field bus type.
     *
     * @return the field bus type.
     */
    public abstract FieldBusType getFieldBusType();

    /**
     * Checks if the Connection property is valid for the given connection type.
     *
     * @param connectionType
     *            check validation status for this connection type.
     * @return true, if the connection property is valid for the given connection type.
     * @throws JctResourceException
     *             if the given connection type is null or has no validation status in this connection property.
     */
    public boolean isValid(final ConnectionType connectionType) throws JctResourceException {
        // This is checked before the lookup, so a null key never reaches the validation map.
        if (connectionType == null) {
            throw new JctResourceException("The given connection type was null");
        }
        // Subclasses build a new map on each call, so the answer matches the fields as they are at
        // this moment.
        final Boolean validation = getValidationMap().get(connectionType);
        // This is reached only if a subclass map lacks the key. Maps built with getDefault hold
        // every ConnectionType, so they never miss one.
        if (validation == null) {
            throw new JctResourceException(connectionType + " has validation status in this connection property.");
        }
        // Unboxing cannot throw here because null was rejected above.
        return validation;
    }

    /**
     * Returns the validation map for the connection property parameters.
     *
     * @return the validation map for the connection property parameters.
     */
    public abstract Map<ConnectionType, Boolean> getValidationMap();

    /**
     * Returns the validation message.
     *
     * @return an empty string if valid or the validation failure message.
     */
    public abstract String getValidationMessage();

    /**
     * Helper method to create default validation map.
     *
     * @param valid
     *            the initial valid state.
     * @return the default validation map for every connection type.
     */
    protected Map<ConnectionType, Boolean> getDefault(final boolean valid) {
        // A new map is created on each call, so callers may change the returned map, as the
        // Ethernet property does.
        final Map<ConnectionType, Boolean> validationMap = new HashMap<>();
        // This covers every enum value, ANY included. Example: getDefault(false) maps FIRMWARE,
        // BOOTLOADER and ANY to false.
        for (int i = 0; i < ConnectionType.values().length; i++) {
            final ConnectionType type = ConnectionType.values()[i];
            validationMap.put(type, valid);
        }
        return validationMap;
    }
}
