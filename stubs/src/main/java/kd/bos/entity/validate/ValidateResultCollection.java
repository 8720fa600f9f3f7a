// Stand-in for the platform's kd.bos.entity.validate.ValidateResultCollection: the results of all validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(result -> result.getAllErrorInfo().isEmpty());
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
