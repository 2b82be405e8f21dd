// Stand-in for JEI's mezz.jei.common.Internal: only what this project calls.
package mezz.jei.common;

public class Internal {
}
