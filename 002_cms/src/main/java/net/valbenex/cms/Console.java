/*
 * Log4j appender that copies each log event to one client socket as a single line: the marker
 * "cmsconsole...///", then the level in brackets, then the message text with the listed fragments
 * removed.
 */
package net.valbenex.cms;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.util.List;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public class Console extends AbstractAppender {
  
    
    private Socket client;

  protected Console(
      final String name,
      final Filter filter,
      final Layout<? extends Serializable> layout,
      Socket client,
      final List<String> messages)
  {
      super(name, filter, layout);
      this.client = client;
  }

  @Override
  public void append(LogEvent le)
  {
	  try {
		  String standard = "cmsconsole...///";
          // A new auto-flushing writer is wrapped around the same socket stream on each event, so
          // each line is sent at once.
          PrintWriter pw = new PrintWriter(this.client.getOutputStream(), true);
          // For "SimpleMessage[message=Done]" this yields "Done"; every "]" in the text is removed
          // as well.
          String message = le.getMessage().toString().replace("SimpleMessage[message=", "").replace("[0;33;22m", "").replace("[0;37;1m", "").replace("[m]", "").replace("]", "").replace("[0;31;1m", "");
	      pw.println(standard + "[" + le.getLevel().toString() + "]: " + message);
	  } catch (IOException e) {
		e.printStackTrace();
	  }
  }
}
