/*
 * Test runner that changes only the report root directory name, which it reads from a public
 * static field.
 */
package com.dalnorix.senwei.test;

import com.dalnorix.test.XulBaseTestRunner;

/**
 * 自定义测试启动类。
 * 用于指定测试根目录名。
 */
public class TestRunner extends XulBaseTestRunner {
    public static String TEST_DIR_NAME = "XulAppDemoTest";

    @Override
    public String getTestRootDirName() {
        return TEST_DIR_NAME;
    }
}
