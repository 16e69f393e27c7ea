/*
 * Builds a fixed set of wrapper loggers, one for each dotted name under com.ellefen.xquery, from
 * string constants that each extend their parent's name. Callers reach them through the single
 * instance returned by getInstance; for example, LogTimer takes the timing logger from it.
 */
package com.ellefen.xquery.util;

/**
 * Holds one Logger per dotted name. The names nest, so a java.util.logging level set on a parent
 * such as com.ellefen.xquery.mediator also applies to .algebra, .plan and .plan.stream unless those
 * have their own level.
 */
public class LogManager {

  /**
   * Each field wraps the java.util.logging logger whose name is the matching constant below, and
   * fields and constants pair one to one.
   */
  public final Logger comEllefenXquery;
  public final Logger comEllefenXqueryTyping;

  public final Logger comEllefenXqueryExtractor;
  public final Logger comEllefenXqueryExtractorMetadata;
  public final Logger comEllefenXqueryExtractorNormalize;
  public final Logger comEllefenXqueryExtractorResultset;

  public final Logger comEllefenXqueryMediator;
  public final Logger comEllefenXqueryMediatorAlgebra;
  public final Logger comEllefenXqueryMediatorPlan;
  public final Logger comEllefenXqueryMediatorPlanStream;

  public final Logger comEllefenXqueryTiming;

  /**
   * Each name appends one segment to its parent constant, e.g. COM_ELLEFEN_XQUERY plus
   * ".mediator", ".plan" and ".stream" gives "com.ellefen.xquery.mediator.plan.stream"; renaming a
   * parent renames every child.
   */
  public static final String COM_ELLEFEN_XQUERY = "com.ellefen.xquery";
  public static final String COM_ELLEFEN_XQUERY_TYPING = COM_ELLEFEN_XQUERY
      + ".typing";

  public static final String COM_ELLEFEN_XQUERY_EXTRACTOR = COM_ELLEFEN_XQUERY
      + ".extractor";
  public static final String COM_ELLEFEN_XQUERY_EXTRACTOR_METADATA = COM_ELLEFEN_XQUERY_EXTRACTOR
      + ".metadata";
  public static final String COM_ELLEFEN_XQUERY_EXTRACTOR_NORMALIZE = COM_ELLEFEN_XQUERY_EXTRACTOR
      + ".normalize";
  public static final String COM_ELLEFEN_XQUERY_EXTRACTOR_RESULTSET = COM_ELLEFEN_XQUERY_EXTRACTOR
      + ".resultset";

  public static final String COM_ELLEFEN_XQUERY_MEDIATOR = COM_ELLEFEN_XQUERY
      + ".mediator";
  public static final String COM_ELLEFEN_XQUERY_MEDIATOR_ALGEBRA = COM_ELLEFEN_XQUERY_MEDIATOR
      + ".algebra";
  public static final String COM_ELLEFEN_XQUERY_MEDIATOR_PLAN = COM_ELLEFEN_XQUERY_MEDIATOR
      + ".plan";
  public static final String COM_ELLEFEN_XQUERY_MEDIATOR_PLAN_STREAM = COM_ELLEFEN_XQUERY_MEDIATOR_PLAN
      + ".stream";

  public static final String COM_ELLEFEN_XQUERY_TIMING = COM_ELLEFEN_XQUERY
      + ".timing";

  /**
   * Created eagerly when the class initializes. The name constants are compile-time constants, so
   * they are already set when this runs, and the private constructor makes this the only instance.
   */
  private static LogManager instance = new LogManager();

  public static LogManager getInstance() {
    return instance;
  }

  private LogManager() {
    // java.util.logging returns the same logger object for a name that is already registered, so
    // these wrappers share levels and handlers with any other code that uses the same names.
    comEllefenXquery = new Logger(COM_ELLEFEN_XQUERY);
    comEllefenXqueryTyping = new Logger(COM_ELLEFEN_XQUERY_TYPING);
    comEllefenXqueryExtractor = new Logger(COM_ELLEFEN_XQUERY_EXTRACTOR);
    comEllefenXqueryExtractorMetadata = new Logger(
        COM_ELLEFEN_XQUERY_EXTRACTOR_METADATA);
    comEllefenXqueryExtractorNormalize = new Logger(
        COM_ELLEFEN_XQUERY_EXTRACTOR_NORMALIZE);
    comEllefenXqueryExtractorResultset = new Logger(
        COM_ELLEFEN_XQUERY_EXTRACTOR_RESULTSET);
    comEllefenXqueryMediator = new Logger(COM_ELLEFEN_XQUERY_MEDIATOR);
    comEllefenXqueryMediatorAlgebra = new Logger(COM_ELLEFEN_XQUERY_MEDIATOR_ALGEBRA);
    comEllefenXqueryMediatorPlan = new Logger(COM_ELLEFEN_XQUERY_MEDIATOR_PLAN);
    comEllefenXqueryMediatorPlanStream = new Logger(
        COM_ELLEFEN_XQUERY_MEDIATOR_PLAN_STREAM);
    comEllefenXqueryTiming = new Logger(COM_ELLEFEN_XQUERY_TIMING);
  }
}
