/*
 * Runs without Robolectric and checks ParserUtil.parse on plain text, on cut-off JSON and on a
 * full object.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

/** Every response body is first tried as an error model, so text that is not json must give null. */
public class ParserUtilTest {
  @Test
  public void givesNullForTextThatIsNotJsonOfTheType() {
    assertNull(ParserUtil.parse("ok", Map.class));
    assertNull(ParserUtil.parse("{\"errorCode\":", Map.class));
    // The number comes back in the Map as the double 2.0.
    assertEquals(2.0, ParserUtil.<Map<?, ?>>parse("{\"errorCode\":2}", Map.class).get("errorCode"));
  }
}
