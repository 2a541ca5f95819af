/*
 * Holds one HTTP exchange's status code, body text, content type and header dump in public mutable
 * fields, with a JSON parser over the text.
 */
package brileNex;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

public class Response
{
  public int code;
  public String text;
  public String contentType;
  public String header;

  @Override
  public String toString()
  {
    return code + "," + contentType + "," + text;
  }

  public JsonObject getJsonObject()
  {
    return Json.createReader(new StringReader(text)).readObject();
  }

}
