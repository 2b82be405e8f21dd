// Stand-in for JEI's mezz.jei.api.registration.IRecipeCategoryRegistration: only what this project calls.
package mezz.jei.api.registration;

public class IRecipeCategoryRegistration {
}
