package com.mitatro.jct.sharedresource;

import com.mitatro.jct.exceptions.JctResourceException;

/**
 * An interface marking types that are allowed to be concrete objects for
 * {@link SharedResourceManager}. Concrete objects are underlying low level
 * resources, for which {@link SharedResourceProxy} provides a usage abstraction
 * layer.
 * 
 * @param <P> The type for the parameters used to open the concrete object
 */
public interface SharedResourceConcrete<P> {

    /**
     * This method should open all necessary resources to be usable.
     * 
     * @param actualParameters The actual parameters for opening the concrete object
     * @throws JctResourceException Thrown if opening failed
     */
    void open(P actualParameters) throws JctResourceException;

    /**
     * This method closes all opened resources.
     * 
     * @throws JctResourceException Thrown if closing failed
     */
    void close() throws JctResourceException;

    /**
     * @return True if this concrete object has been opened via {@link #open(Object)}
     *         and not yet closed via {@link #close()}.
     */
    boolean isOpen();

}
