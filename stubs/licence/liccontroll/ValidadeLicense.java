/*
 * STAND-IN for the licence library, which cannot be had here. It checks nothing and ALWAYS
 * refuses: no key, licence file, setting or flag makes it pass.
 */
package liccontroll;

public class ValidadeLicense {

    public ValidadeLicense(String publicKey, String licDirectory) {
    }

    public boolean validadeLicence() {
        System.out.println("Licença recusada (stand-in da biblioteca de licença).");
        return false;
    }
}
