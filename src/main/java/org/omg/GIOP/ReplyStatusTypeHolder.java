/*
 * Mutable box holding one ReplyStatusType, null until set.
 */
package org.omg.GIOP;

public final class ReplyStatusTypeHolder
{
    public ReplyStatusType value;
}
