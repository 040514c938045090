package cn.lanriza.hsm.util;

/**
 * <p>
 * 参数与状态检查工具类.
 * </p>
 * 检查失败时抛出对应的异常，异常信息按 {@link String#format(String, Object...)} 由模板与参数生成，且只在失败时生成。
 */
public final class Checker {

    private Checker() {
    }

    /**
     * 检查引用不为 {@code null}.
     *
     * @param ref 被检查的引用
     * @return 被检查的引用
     * @throws NullPointerException 引用为 {@code null}
     */
    public static <T> T checkNotNull(T ref) {
        if (ref == null) {
            throw new NullPointerException();
        }
        return ref;
    }

    /**
     * 检查引用不为 {@code null}.
     *
     * @param ref      被检查的引用
     * @param template 异常信息模板
     * @param args     模板参数
     * @return 被检查的引用
     * @throws NullPointerException 引用为 {@code null}
     */
    public static <T> T checkNotNull(T ref, String template, Object... args) {
        if (ref == null) {
            throw new NullPointerException(String.format(template, args));
        }
        return ref;
    }

    /**
     * 检查参数条件.
     *
     * @throws IllegalArgumentException 条件不成立
     */
    public static void checkArgument(boolean expression, String template, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(template, args));
        }
    }

    /**
     * 检查状态条件.
     *
     * @throws IllegalStateException 条件不成立
     */
    public static void checkState(boolean expression, String template, Object... args) {
        if (!expression) {
            throw new IllegalStateException(String.format(template, args));
        }
    }
}
