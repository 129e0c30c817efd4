/*
 * Callback that SamplerDelegate invokes once per sample through notifySampleListener.
 */
package com.mitatro.jct.sampling;

public interface SampleListener {

	void accept(Sample sample);

}
