package com.mitatro.jct.utils;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

/**
 * A supplier of boolean-valued results, which can throw different JCT related exceptions.
 * 
 * @see java.util.function.BooleanSupplier
 */
@FunctionalInterface
public interface JctBooleanSupplier {

    /**
     * Evaluates this supplier and returns a result of the supplied type.
     *
     * @return The result of this supplier
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    boolean evaluate() throws JctProtocolException, JctResourceException;
}
