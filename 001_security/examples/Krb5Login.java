/*
 * Runs a console JAAS login. The LoginContext reads the Krb5Login entry, the TextCallbackHandler
 * answers the module's prompts on the terminal, and the filled Subject or the login failure is
 * printed.
 */
import com.sun.security.auth.callback.TextCallbackHandler;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Does the host's part for the Kerberos login module: a LoginContext over the
 * entry Krb5Login of the login configuration (-Djava.security.auth.login.config),
 * login, the Subject or the LoginException, then logout.
 */
public class Krb5Login {

    public static void main(String[] args) throws LoginException {
        Subject subject = new Subject();
        // The Subject is passed in, so the modules fill this same instance, which is the one
        // printed on success.
        LoginContext context = new LoginContext("Krb5Login", subject, new TextCallbackHandler());
        try {
            context.login();
            System.out.println(subject);
        } catch (LoginException e) {
            System.out.println(e);
        }
        // Runs whether or not login succeeded; a LoginException from logout leaves main, which
        // declares it.
        context.logout();
    }
}
