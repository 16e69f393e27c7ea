package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A utility that can link streams to one another so that intermediate streams are linked to their preceding streams.
 */
public class AlgebraLinkStreamInfo {
    /**
     * Links the Stream Info objects of intermediate streams to the Stream Info objects of their originating
     * streams.
     *
     * @param algebra                       the algebra in which to find the stream sources and intermediate streams
     * @throws XQueryException              when a dynamic error occured that prevented this method from producing
     *                                      correct results
     */
    public static void linkStreamInfo(Algebra algebra) throws XQueryException {
        assert(algebra != null);
        assert(algebra.getRoot() != null);
        // The walk needs at least one stream source; intermediate streams are linked to the
        // sources they come from.
        assert(algebra.getNrOfStreamSources() > 0);
        XOperator root = algebra.getRoot();
        new AlgebraLinkStreamInfoVisitor().linkStreamInfo(root);
    }

    /**
     * A visitor to link stream information from stream sources to intermediate streams.
     */
    private static class AlgebraLinkStreamInfoVisitor extends AlgebraPreOrderVisitor {
        /** The mapping between variables and their Stream Info objects. */
        private Map variableToStreamInfoMapping;

        /**
         * Links the Stream Info objects of intermediate streams to the Stream Info objects of their originating
         * streams.
         *
         * @param operator                      the operator in which to locate the stream sources and intermediate
         *                                      streams
         * @throws XQueryException              when a dynamic error occured that prevented this method from producing
         *                                      correct results
         */
        private void linkStreamInfo(XOperator operator) throws XQueryException {
            assert(operator != null);
            // A new map for each run, so variables from an earlier algebra are never matched.
            variableToStreamInfoMapping = new HashMap();
            operator.accept(this);
        }

        /**
         * Projections should not have source information, so we assert that.
         *
         * @param project                           the <code>XProject</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XProject project) throws XQueryException {
            assert(project.getSourceInfo() == null);
            super.visit(project);
        }

        /**
         * Source might be stream sources and these stream sources might be linked to an intermediate stream, so
         * we collect variables here to find this linkage information.
         *
         * @param source                            the <code>XSource</code> operator visited
         * @throws XQueryException                  when a dynamic error occurred that made it impossible for this
         *                                          method to produce the correct results
         */
        public void visit(XSource source) throws XQueryException {
            // Sources with no source info, or whose source is not a stream, are skipped, and their
            // children are not visited.
            if (source.getSourceInfo() != null) {
                if (source.getSourceInfo().getSourceId().isStream()) {
                    // Each declared variable, at most two, is mapped to the same stream info.
                    assert(source.getAllDeclaredVariables().size() <= 2);
                    StreamInfo streamInfo = source.getSourceInfo().getSourceId().getStreamInfo();
                    // Linking happens before this source's own variables are added to the map. An
                    // intermediate stream therefore resolves only to sources visited earlier in
                    // pre-order, never to itself.
                    if (streamInfo.isIntermediate()) {
                        link(streamInfo);
                    }
                    for (Iterator iterator = source.getAllDeclaredVariables().iterator(); iterator.hasNext(); ) {
                        String declaredVariable = (String)iterator.next();
                        // If a later source declares the same variable, it replaces the earlier
                        // mapping.
                        variableToStreamInfoMapping.put(declaredVariable, streamInfo);
                    }
                }
            }
        }

        /**
         * Link the given stream with its preceding stream.
         *
         * @param streamInfo                the stream info object for which we need to add the previous information
         */
        private void link(StreamInfo streamInfo) {
            assert(streamInfo != null);
            assert(streamInfo.isIntermediate());
            assert(streamInfo.getName() != null);
            assert(streamInfo.isExtVar());
            assert(!variableToStreamInfoMapping.isEmpty());
            // The name of an intermediate stream is the variable of the stream it reads from,
            // which is why isExtVar is asserted.
            String name = streamInfo.getName();
            StreamInfo previous = (StreamInfo)variableToStreamInfoMapping.get(name);
            assert(previous != null);
            // The link is set in both directions: previous on this stream, and next on the earlier
            // one.
            streamInfo.setPrevious(previous);
            previous.addNext(streamInfo);
        }
    }
}
