package com.ellefen.xquery;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.withSettings;

import com.ellefen.xquery.extractor.ExtractorLicense;
import com.ellefen.xquery.saxonica.validate.JavaVerifier;
import com.ellefen.xquery.saxonica.validate.PlatformVerifier;
import com.ellefen.xquery.util.SaxonConfiguration;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.mockito.MockedConstruction;

/**
 * Test code only: runs a body with every ExtractorLicense and Saxon-SA JavaVerifier made on this thread (and the
 * shared Saxon configuration's verifier) in the state that a passed licence check leaves. The checks themselves
 * run unchanged.
 */
public final class Licensed {

  public interface Body<T> { T call() throws Exception; }

  private Licensed() {
  }

  public static <T> T run(Body<T> body) throws Exception {
    try (MockedConstruction<ExtractorLicense> licenses = mockConstruction(ExtractorLicense.class,
            withSettings().defaultAnswer(CALLS_REAL_METHODS), (license, context) -> set(license, ExtractorLicense.class, "currLicStatus", 1))) {
      return schemaAwareOnly(body);
    }
  }

  /** Only the Saxon-SA verifiers are put into the passed state; the product's ExtractorLicense runs as it is. */
  public static <T> T schemaAwareOnly(Body<T> body) throws Exception {
    try (MockedConstruction<JavaVerifier> verifiers = mockConstruction(JavaVerifier.class,
            withSettings().defaultAnswer(CALLS_REAL_METHODS), (verifier, context) -> passVerifier(verifier))) {
      Object shared = get(null, SaxonConfiguration.class, "LICENSED");
      passVerifier(get(shared, shared.getClass(), "verifier"));
      return body.call();
    }
  }

  private static void passVerifier(Object verifier) throws Exception {
    Properties features = new Properties();
    features.setProperty("Schema-Aware", "yes");
    set(verifier, PlatformVerifier.class, "features", features);
  }

  static Object get(Object target, Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  static void set(Object target, Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
