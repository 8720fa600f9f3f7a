// Stand-in for the platform's participant setting of a no-code process node: the users (ids) who handle it.
package kd.bos.nocode.ext.metadata.wf;

import java.util.ArrayList;
import java.util.List;

public class NoCodeWfUsers {

    private List<String> person = new ArrayList<>();

    public List<String> getPerson() {
        return person;
    }

    public void setPerson(List<String> person) {
        this.person = person;
    }
}
