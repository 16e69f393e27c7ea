package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.projection.ProjectableXQueryStreamReader;

/**
 * Streaming reader that can also be projected and materialized. The subview and depth flags let
 * callers decide whether several readers may be concatenated into one stream.
 */
interface SXQueryStreamReader extends ProjectableXQueryStreamReader, MaterializingSXQueryStreamReader {
	
	/**
	 * Whether the reader may be appended/concatenated with another one.  Generally, only
	 * true for unordered sequence evaluation.  False is the safe choice.
	 * @return Whether the reader may be appended/concatenated with another one.
	 */
	boolean isStreamingSubview();
	
	
	/**
	 * Returns the current depth, relative the start of the tree inside which the streaming subview
	 * was set up.  The "startElement(a)" which serves as the parent of the streaming subview shall
	 * be considered as level 0.  For example, a "startElement(b)" head would have current depth 1,
	 * and an "endElement(a)" tail or nested subview document would have current depth -1;
	 * @return The current depth.
	 */
	int getCurrentDepth();

	
	
	/**
	 * True iff it's to be understood that end/startDocument pairs will appear between the
	 * items of a listener's subview.
	 * @return True iff it's to be understood that end/startDocument pairs will appear between the
	 * items of a listener's subview.
	 */
	boolean isDepthCorrecting();

}
