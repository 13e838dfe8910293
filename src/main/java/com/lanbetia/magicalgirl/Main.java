/*
 * Main adds no members, so all its behavior is inherited from MMFRuntime.
 */
package com.lanbetia.magicalgirl;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime
{
}
