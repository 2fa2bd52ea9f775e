// Stand-in of the UI framework's renderer: the script context a script method is called in.
package com.dalnorix.xul.Script;

public interface IScriptContext {
}
