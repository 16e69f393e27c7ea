package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;
import java.io.*;
import org.junit.Test;

public class ScratchNf3Test {
  static void q(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    Integer rc = Licensed.run(() -> { Query q = new Query(); q.setOut(new PrintStream(out, true)); q.setErr(new PrintStream(err, true)); return q.doQuery(args); });
    System.out.println("=== " + String.join(" | ", args) + "\nrc=" + rc + "\nOUT=" + out + "\nERR=" + err);
  }
  @Test public void t() throws Exception {
    org.mockito.MockedStatic<com.ellefen.xquery.mediator.algebra.ExprGetDocName> m = org.mockito.Mockito.mockStatic(com.ellefen.xquery.mediator.algebra.ExprGetDocName.class, inv -> { System.out.println("GETDOC " + inv.getMethod().getName() + ": " + inv.getArguments()[0]); return inv.callRealMethod(); });
    try {
    String[] qs = System.getProperty("nf3q").split("@@");
    for (String s : qs) q(s.split("\\|\\|"));
    } finally { m.close(); }
  }
}
