// Stand-in of the UI framework's renderer: the arguments and result of a script method call.
package com.dalnorix.xul.Script;

public interface IScriptArguments {
    int size();

    String getString(int idx);

    IScriptableObject getScriptableObject(int idx);

    void setResult(String result);
}
