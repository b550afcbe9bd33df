<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns report.xml into XSL-FO; the title comes from the parameter "title". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:param name="title" select="'Report'"/>

  <xsl:template match="/report">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-width="210mm" page-height="297mm" margin="20mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="12pt">
          <fo:block font-size="18pt" space-after="12pt"><xsl:value-of select="$title"/></fo:block>
          <xsl:apply-templates select="item"/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template match="item">
    <fo:block space-after="6pt"><xsl:value-of select="."/></fo:block>
  </xsl:template>
</xsl:stylesheet>
