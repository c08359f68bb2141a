<?xml version="1.0" encoding="UTF-8"?>
<!-- A label paper. Every paper file (labels/*.xsl, paper_default.xsl) is a copy of one plain layout:
     the rows of the label XML (Label.getLabelDocument, getCosmoteLabelDocument) become rows of a
     table on A4 pages, one cell per product. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:template match="/labels">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="1cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-family="DejaVuSans" font-size="9pt">
					<fo:table table-layout="fixed" width="19cm">
						<fo:table-column column-width="6.3cm"/>
						<fo:table-column column-width="6.3cm"/>
						<fo:table-column column-width="6.3cm"/>
						<fo:table-body>
							<xsl:apply-templates select="row"/>
						</fo:table-body>
					</fo:table>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="row">
		<fo:table-row>
			<xsl:apply-templates select="product"/>
		</fo:table-row>
	</xsl:template>

	<xsl:template match="product">
		<fo:table-cell border="0.5pt solid black" padding="2mm">
			<fo:block font-weight="bold" font-size="11pt"><xsl:value-of select="name"/></fo:block>
			<fo:block><xsl:value-of select="description"/></fo:block>
			<fo:block font-weight="bold" font-size="14pt"><xsl:value-of select="price"/> &#8364;</fo:block>
			<xsl:if test="paymentsType != '0' and months != '0'">
				<fo:block><xsl:value-of select="months"/> x <xsl:value-of select="payment"/> &#8364; = <xsl:value-of select="priceDoseis"/> &#8364;
					(<xsl:value-of select="interestRate"/>, <xsl:value-of select="epeRate"/>)</fo:block>
			</xsl:if>
			<xsl:apply-templates select="minimumPlanIcon|typicalPlanIcon|cosmotePlan1|cosmotePlan2"/>
			<fo:block font-size="7pt"><xsl:value-of select="iotg_disclaimer"/></fo:block>
			<xsl:apply-templates select="bullet|errorMessage"/>
			<fo:block font-size="7pt"><xsl:value-of select="erp_Code"/></fo:block>
		</fo:table-cell>
	</xsl:template>

	<!-- A plan: its icon (a URL, when there is one) and the price in the element that follows it. -->
	<xsl:template match="minimumPlanIcon|typicalPlanIcon|cosmotePlan1|cosmotePlan2">
		<xsl:variable name="price" select="following-sibling::*[1]"/>
		<xsl:if test="$price != 'no-value'">
			<fo:block>
				<xsl:if test=". != '' and . != 'no-image'">
					<fo:external-graphic src="url({.})" height="8mm"/>
				</xsl:if>
				<xsl:value-of select="$price"/>
				<xsl:if test="$price != 'free'"> &#8364;</xsl:if>
			</fo:block>
		</xsl:if>
	</xsl:template>

	<xsl:template match="bullet">
		<fo:block>&#8226; <xsl:value-of select="attr"/></fo:block>
	</xsl:template>

	<xsl:template match="errorMessage">
		<fo:block color="red"><xsl:value-of select="."/></fo:block>
	</xsl:template>
</xsl:stylesheet>
