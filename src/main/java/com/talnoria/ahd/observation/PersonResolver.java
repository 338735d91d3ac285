package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.AsnTypes;

/**
 * Resolves person data for a device address and a person id.
 */
public interface PersonResolver {
    /**
     * pmId is the device address and handle wraps the person id. Returning null makes
     * generateMessages skip that person.
     */
    PersonRecord lookupPerson(long pmId, AsnTypes.ItemKey handle);
}
