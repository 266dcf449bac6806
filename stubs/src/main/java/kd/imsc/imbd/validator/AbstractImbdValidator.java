// Stand-in for the base class AbstractImbdValidator of another application of the same maker: a
// validator; subclasses give validate().
package kd.imsc.imbd.validator;

import kd.bos.entity.validate.AbstractValidator;

public class AbstractImbdValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
