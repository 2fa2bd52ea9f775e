package com.dalnorix.test;

/**
 * 测试环境常量。
 * <p>
 * 测试根目录优先使用SD卡，如果有SD卡，则以SD卡上的{@value #TEST_DIR_NAME}目录作为根目录；
 * 没有SD卡，则以app缓存目录中的{@value #TEST_DIR_NAME}目录作为根目录。
 * 测试报告文件为xml格式。
 * </p>
 */
public final class XulTestEnv {
    /**
     * 测试根目录名
     */
    public static final String TEST_DIR_NAME = "XulTest";

    /**
     * 测试报告文件名
     */
    public static final String TEST_FILE_NAME = "XulTestReport.xml";

    /**
     * 测试输出文件选项，当使用命令行-e参数修改默认测试输出文件名时，使用该选项
     */
    public static final String TEST_FILE_OPTION = "outfile";

    /**
     * 测试输出文件名后缀
     */
    public static final String TEST_FILE_POSTFIX = ".xml";
}
