package com.mitatro.jct.provider.properties;

import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.provider.enums.ConnectionType;

/**
 * Abstract builder for connection properties.
 *
 * @param <T>
 *            the type of the connection property.
 * @param <U>
 *            the type of the connection property builder.
 *
 */
public abstract class AbstractConnectionPropertyBuilder<T extends AbstractConnectionProperty, U extends AbstractConnectionPropertyBuilder> {

  /**
   * The property to build.
   */
  protected T property;

  /**
   * The constructor for the builder with the property to configure.
   *
   * @param property
   *          the connection property to configure.
   */
  public AbstractConnectionPropertyBuilder(final T property) {
    // The builder keeps this one instance, and build() returns it without copying. With-calls made
    // after build() still change the built property.
    this.property = property;
  }

  /**
   * Sets the connection type.
   *
   * @param connectionType
   *          the controller connection type.
   *
   * @return the builder.
   */
  public U withConnnectionType(final ConnectionType connectionType) {
    property.setConnectionType(connectionType);
    // This unchecked cast keeps the concrete builder type for chained calls. It relies on each
    // subclass naming itself, or one of its supertypes, as U.
    return (U) this;
  }

  /**
   * Build the connection property.
   *
   * @param withValidation
   *          true enable validation check (valid state to {@link ConnectionType}).
   * @return the built connection property.
   * @throws JctResourceException
   *           if the property has no valid state.
   */
  public T build(boolean withValidation) throws JctResourceException {
    if (withValidation) {
      // Only the connection type that is set gets validated. If that type is null, isValid throws
      // its own exception instead of the validation message.
      if (!property.isValid(property.connectionType)) {
        throw new JctResourceException(property.getValidationMessage());
      }
    }
    return property;
  }

  /**
   * Build the connection property with enabled validation check.
   *
   * @return the built connection property.
   * @throws JctResourceException
   *           if the property has no valid state.
   */
  public T build() throws JctResourceException {
    // Validation is always on with this overload.
    return build(true);
  }

}
