package com.lantevex.inf.oa;

/**
 * An empty package-private class that declares no fields or methods.
 */
class StringEncoder$1
{
}
