/*
 * A marker type for an acceptor's endpoint details; it declares no members.
 */
package com.veltania.OCI;

public interface AcceptorInfo
{
}
