package com.ixrivia.graphics;

/**
 * Parameters an XML vector handler may take when it builds its image tree
 * (XMLVectorImage.getImageTreeByType). The default call passes none.
 */
public class SvgLevelParams {
}
