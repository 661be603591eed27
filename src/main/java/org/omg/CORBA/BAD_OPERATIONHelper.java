/*
 * Marshals a BAD_OPERATION system exception as its repository id string followed by the minor code
 * and the completion status, each as a ulong.
 */
package org.omg.CORBA;

import org.omg.CORBA.portable.OutputStream;

/**
 * Helper marshalling class for Bad operation system exceptions.
 **/
public final class BAD_OPERATIONHelper
{
  public static String id()
  {
    return "IDL:omg.org/CORBA/BAD_OPERATION:1.0";
  }

  public static void write(OutputStream outputStream,
                           BAD_OPERATION e)
  {
    outputStream.write_string(BAD_OPERATIONHelper.id());
    outputStream.write_ulong(e.minor);
    outputStream.write_ulong(e.completed.value());
  }
}
