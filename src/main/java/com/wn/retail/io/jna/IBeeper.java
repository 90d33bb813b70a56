package com.wn.retail.io.jna;

import com.wn.retail.io.jna.exception.JnaException;

/**
 * Emits a sound on the buzzer.
 */
public interface IBeeper {

    /**
     * This function emits sound from buzzer.
     * 
     * @param frequency
     *            the frequency [Hertz]
     * @param duration
     *            the duration of the beep in [Milliseconds]. The function will not return until the beep finishes.
     * @throws JnaException
     *             if the beep could not be emitted
     */
    void blockingBeep(final int frequency, final int duration) throws JnaException;

}
